// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image held in memory as 0xAARRGGBB pixels, read from and written to PNG. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** A transparent black image; {@code clear} is accepted for the host's signature, as new pixels are always zero. */
    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("Pixel " + x + "," + y + " outside " + width + "x" + height);
        return y * width + x;
    }

    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++)
            for (int column = x; column < x + width; column++) setPixel(column, row, argb);
    }

    /** Copies the other image's pixels in; both must be the same size. */
    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height)
            throw new IllegalArgumentException("Image sizes differ");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        try (var stream = Files.newOutputStream(file)) {
            if (!ImageIO.write(out, "png", stream)) throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
