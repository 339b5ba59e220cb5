// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A render pass with no GPU behind it: it takes each call, checks that it could be carried out
 * (open pass, pipeline set, live buffers) and draws nothing.
 */
public class FrontendRenderPass implements RenderPass {
    private final Supplier<String> label;
    private @Nullable CompiledRenderPipeline pipeline;
    private @Nullable GpuBuffer indexBuffer;
    private boolean closed;

    public FrontendRenderPass(Supplier<String> label) {
        this.label = label;
    }

    private void open() {
        if (closed) throw new IllegalStateException("Render pass " + label.get() + " is closed");
    }

    @Override
    public void setPipeline(CompiledRenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    @Override
    public void setUniform(String name, GpuBuffer buffer) {
        open();
    }

    @Override
    public void setUniform(String name, GpuBufferSlice slice) {
        open();
    }

    @Override
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        open();
        if (texture.isClosed()) throw new IllegalStateException("Texture view for " + name + " is closed");
    }

    @Override
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        open();
    }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        open();
        this.indexBuffer = buffer;
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        open();
    }

    @Override
    public void disableScissor() {
        open();
    }

    @Override
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        open();
        if (pipeline == null) throw new IllegalStateException("Draw in " + label.get() + " without a pipeline");
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        draw(indexCount, instanceCount, baseVertex, firstInstance);
        if (indexBuffer == null) throw new IllegalStateException("Indexed draw in " + label.get() + " without an index buffer");
    }

    @Override
    public void close() {
        closed = true;
    }
}
