// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Draws staged through one frame: each draw's vertices are built, {@link #upload()} copies them all
 * into one GPU buffer, and {@link #endFrame()} starts over.
 */
public class StagedVertexBuffer {
    private final Supplier<String> label;
    private final ByteBufferBuilder staging;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<Draw, ExecuteInfo> uploaded = new HashMap<>();
    private @Nullable GpuBuffer buffer;

    public StagedVertexBuffer(Supplier<String> label, int capacity) {
        this.label = label;
        this.staging = new ByteBufferBuilder(capacity);
    }

    /** One draw's vertices; its own index buffer, or null for the shared sequential one. */
    public static final class Draw {
        private final BufferBuilder builder;
        private final PrimitiveTopology topology;
        private final @Nullable GpuBuffer indices;
        private @Nullable MeshData mesh;

        private Draw(BufferBuilder builder, PrimitiveTopology topology, @Nullable GpuBuffer indices) {
            this.builder = builder;
            this.topology = topology;
            this.indices = indices;
        }
    }

    /** How to draw an uploaded draw. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType,
                              int indexCount, int firstIndex, int baseVertex) {
    }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, @Nullable GpuBuffer indices) {
        Draw draw = new Draw(new BufferBuilder(staging, topology, format), topology, indices);
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        return draw.builder;
    }

    /** Copies every draw's vertices into the GPU buffer, each starting on a whole vertex. */
    public void upload() {
        List<MeshData> meshes = new ArrayList<>();
        long size = 0;
        for (Draw draw : draws) {
            if (draw.mesh != null) continue;
            draw.mesh = draw.builder.build();
            if (draw.mesh == null) continue;
            meshes.add(draw.mesh);
            int stride = draw.mesh.drawState().format().getVertexSize();
            size = (size + stride - 1) / stride * stride + draw.mesh.vertexBuffer().remaining();
        }
        if (meshes.isEmpty()) return;
        if (buffer == null || buffer.size() < size) {
            if (buffer != null) buffer.close();
            buffer = RenderSystem.getDevice().createBuffer(label, 40, Math.max(size, 64 * 1024));
        }
        long offset = 0;
        for (Draw draw : draws) {
            if (draw.mesh == null || uploaded.containsKey(draw)) continue;
            MeshData.DrawState state = draw.mesh.drawState();
            int stride = state.format().getVertexSize();
            offset = (offset + stride - 1) / stride * stride;
            ByteBuffer bytes = draw.mesh.vertexBuffer();
            int length = bytes.remaining();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(offset, length), bytes);
            GpuBuffer indices = draw.indices != null ? draw.indices
                    : RenderSystem.getSequentialBuffer(draw.topology).getBuffer(state.indexCount());
            uploaded.put(draw, new ExecuteInfo(buffer, indices, IndexType.INT, state.indexCount(), 0, (int) (offset / stride)));
            offset += length;
        }
        for (MeshData mesh : meshes) mesh.close();
    }

    /** How to draw the draw, or null when it had no vertices or was not uploaded. */
    public @Nullable ExecuteInfo getExecuteInfo(Draw draw) {
        return uploaded.get(draw);
    }

    public void endFrame() {
        draws.clear();
        uploaded.clear();
    }
}
