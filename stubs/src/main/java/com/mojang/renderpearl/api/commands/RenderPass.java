// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Records draws into one set of attachments until closed. */
public interface RenderPass extends AutoCloseable {
    void setPipeline(CompiledRenderPipeline pipeline);

    void setUniform(String name, GpuBuffer buffer);

    void setUniform(String name, GpuBufferSlice slice);

    void setUniform(String name, GpuTextureView texture, GpuSampler sampler);

    void setVertexBuffer(int slot, GpuBufferSlice slice);

    void setIndexBuffer(GpuBuffer buffer, IndexType type);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    @Override
    void close();
}
