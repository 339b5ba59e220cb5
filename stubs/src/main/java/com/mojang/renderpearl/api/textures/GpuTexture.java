// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.function.Supplier;

/** A texture's description; there is no GPU memory behind it. */
public class GpuTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mips) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size " + width + "x" + height);
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label.get();
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    /** Whether the texture was closed; drawing into a closed texture is an error. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
