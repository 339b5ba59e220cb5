// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/** Built vertices and how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertices;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology topology) {
    }

    public ByteBuffer vertexBuffer() {
        return vertices.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertices.close();
    }
}
