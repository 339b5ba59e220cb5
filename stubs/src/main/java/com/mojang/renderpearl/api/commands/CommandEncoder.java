// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Opens render passes and carries out transfers. Buffer writes are kept; texture commands are
 * checked against the textures' sizes and otherwise change nothing, as textures hold no texels.
 */
public class CommandEncoder {

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Vector4fc> clear) {
        return createRenderPass(label, colour, clear, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Vector4fc> clear,
                                       @Nullable GpuTextureView depth, OptionalDouble depthClear) {
        live(colour.texture());
        if (depth != null) live(depth.texture());
        if (colour.isClosed() || depth != null && depth.isClosed())
            throw new IllegalStateException("Render pass " + label.get() + " into a closed view");
        return new FrontendRenderPass(label);
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc colour) {
        live(texture);
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        live(texture);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer bytes) {
        slice.write(bytes);
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, int mip, int layer,
                               int x, int y, int width, int height) {
        inside(texture, mip, x, y, width, height);
        if ((long) width * height * texture.getFormat().size() > pixels.remaining())
            throw new IllegalArgumentException("Too few pixels for a " + width + "x" + height + " write");
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mip, int targetX, int targetY,
                                     int sourceX, int sourceY, int width, int height) {
        inside(source, mip, sourceX, sourceY, width, height);
        inside(target, mip, targetX, targetY, width, height);
    }

    private static void live(GpuTexture texture) {
        if (texture.isClosed()) throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
    }

    private static void inside(GpuTexture texture, int mip, int x, int y, int width, int height) {
        live(texture);
        if (x < 0 || y < 0 || x + width > texture.getWidth(mip) || y + height > texture.getHeight(mip))
            throw new IllegalArgumentException("Region outside texture " + texture.getLabel());
    }
}
