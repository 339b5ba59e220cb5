// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** A texture whose pixels are kept in memory and uploaded on request. */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private final GpuTexture texture;
    private final GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = RenderSystem.getDevice().createTexture(label, 5, GpuFormat.RGBA8_UNORM,
                pixels.getWidth(), pixels.getHeight(), 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this(label, new NativeImage(width, height, clear));
    }

    public DynamicTexture(String label, int width, int height, boolean clear) {
        this(() -> label, width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Sends the pixels to the texture as RGBA bytes. */
    public void upload() {
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        ByteBuffer bytes = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels.getPixel(x, y);
                bytes.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        bytes.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, bytes, 0, 0, 0, 0, width, height);
    }

    @Override
    public void close() {
        pixels.close();
        textureView.close();
        texture.close();
    }
}
