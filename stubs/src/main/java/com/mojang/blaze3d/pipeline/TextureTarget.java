// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import org.jspecify.annotations.Nullable;

/** A render target drawn off screen. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
        super(label, width, height, colorFormat, depthFormat);
    }
}
