// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Writes vertices in a format into a {@link ByteBufferBuilder}. Attributes the format lacks are
 * skipped; attributes never set stay zero.
 */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int position;
    private final int color;
    private final int uv;
    private final int normal;
    private final int lineWidth;
    private long vertex = -1;
    private int vertices;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.topology = topology;
        this.format = format;
        this.position = offset("Position", GpuFormat.RGB32_FLOAT);
        this.color = offset("Color", GpuFormat.RGBA8_UNORM);
        this.uv = offset("UV0", GpuFormat.RG32_FLOAT);
        this.normal = offset("Normal", GpuFormat.RGBA8_SNORM);
        this.lineWidth = offset("LineWidth", GpuFormat.R32_FLOAT);
    }

    /** The attribute's offset, or -1 when the format has no such attribute in that form. */
    private int offset(String name, GpuFormat expected) {
        if (!format.contains(name)) return -1;
        VertexFormat.Element element = format.getElement(name);
        return element.format() == expected ? element.offset() : -1;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Builder already built");
        int size = format.getVertexSize();
        vertex = buffer.reserve(size);
        // The vertex is zeroed so attributes never set read as 0, unlike the host's builder, which
        // throws when a vertex ends with one of its format's attributes still unset.
        MemoryUtil.memSet(vertex, 0, size);
        vertices++;
        if (position >= 0) {
            MemoryUtil.memPutFloat(vertex + position, x);
            MemoryUtil.memPutFloat(vertex + position + 4, y);
            MemoryUtil.memPutFloat(vertex + position + 8, z);
        }
        return this;
    }

    private long current() {
        if (vertex < 0) throw new IllegalStateException("No vertex started");
        return vertex;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long at = current();
        if (color >= 0) {
            MemoryUtil.memPutByte(at + color, (byte) red);
            MemoryUtil.memPutByte(at + color + 1, (byte) green);
            MemoryUtil.memPutByte(at + color + 2, (byte) blue);
            MemoryUtil.memPutByte(at + color + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long at = current();
        if (uv >= 0) {
            MemoryUtil.memPutFloat(at + uv, u);
            MemoryUtil.memPutFloat(at + uv + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long at = current();
        if (normal >= 0) {
            MemoryUtil.memPutByte(at + normal, snorm(x));
            MemoryUtil.memPutByte(at + normal + 1, snorm(y));
            MemoryUtil.memPutByte(at + normal + 2, snorm(z));
        }
        return this;
    }

    private static byte snorm(float value) {
        // Rounds to nearest, where the host's builder truncates toward zero, so 0.5 gives 64 here
        // (63.5 rounded) but 63 there.
        return (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        long at = current();
        if (lineWidth >= 0) MemoryUtil.memPutFloat(at + lineWidth, width);
        return this;
    }

    /** The vertices written, or null when there are none. Quads draw as two triangles each. */
    public @Nullable MeshData build() {
        if (built) throw new IllegalStateException("Builder already built");
        built = true;
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null || vertices == 0) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(result, new MeshData.DrawState(format, vertices, indices, topology));
    }
}
