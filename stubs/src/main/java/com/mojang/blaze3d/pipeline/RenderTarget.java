// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/** A colour texture, and optionally a depth texture, of one size, drawn into together. */
public class RenderTarget {
    private static final int USAGE = 15;
    public int width;
    public int height;
    private final String label;
    private final GpuFormat colorFormat;
    private final @Nullable GpuFormat depthFormat;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private @Nullable GpuTexture depthTexture;
    private @Nullable GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
        createBuffers(width, height);
    }

    private void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " colour", USAGE, colorFormat, width, height, 1, 1);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
        if (depthFormat != null) {
            depthTexture = RenderSystem.getDevice().createTexture(() -> label + " depth", USAGE, depthFormat, width, height, 1, 1);
            depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
        }
    }

    /** Remakes the textures at the new size. */
    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    private void destroyBuffers() {
        colorTextureView.close();
        colorTexture.close();
        if (depthTexture != null) {
            depthTextureView.close();
            depthTexture.close();
        }
    }

    /** Copies the other target's depth into this one's; both must have depth and the same size. */
    public void copyDepthFrom(RenderTarget other) {
        if (depthTexture == null || other.depthTexture == null)
            throw new IllegalStateException("Depth copy between " + other.label + " and " + label + " needs depth on both");
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(other.depthTexture, depthTexture,
                0, 0, 0, 0, 0, width, height);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
