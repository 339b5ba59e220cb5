package nz.telnevio.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import nz.telnevio.client.compat.Gpu;

import org.jspecify.annotations.Nullable;

/**
 * Client-owned vertex and index staging: the owner streams into a reusable
 * {@link ByteBufferBuilder}, and {@link #upload()} copies those bytes into one of three
 * cycled GPU buffers and returns {@link Upload} metadata describing how to draw them.
 * Two streaming modes:
 *
 * <ul>
 *   <li>{@link #consumer() VertexConsumer} — a vanilla buffer builder over the staging.</li>
 *   <li>{@link #vertex() raw push} — callers write vertex bytes straight into the staging,
 *       optionally with their own index stream ({@link #indices}).</li>
 * </ul>
 *
 * <p>Each buffer grows to the largest size it has needed and never shrinks: growing closes
 * the old buffer and creates a bigger one.</p>
 */
public final class VertexRing implements AutoCloseable {

    /** Number of buffers the ring cycles through. */
    private static final int RING = 3;

    private final Supplier<String> label;
    private final VertexFormat format;
    private final PrimitiveTopology topology;
    private final ByteBufferBuilder staging;

    /** One drawable batch: a ring vertex buffer plus either its own index buffer or a
     *  shared sequential index buffer for {@code sequential}. */
    public record Upload(GpuBuffer vertices, @Nullable GpuBuffer ownIndices,
                         @Nullable PrimitiveTopology sequential, int indexCount) {

        /** The batch's index buffer: its own, or the shared sequential one. */
        public GpuBuffer indices() {
            return ownIndices != null ? ownIndices : Gpu.sequentialBuffer(sequential).getBuffer(indexCount);
        }

        /** The index type: INT for own indices, else the sequential buffer's type. */
        public IndexType indexType() {
            return ownIndices != null ? IndexType.INT : Gpu.sequentialBuffer(sequential).type();
        }
    }

    /**
     * Each upload rewrites the buffer used three uploads earlier. A returned Upload's buffers
     * therefore stay unchanged until two more uploads have been made.
     */
    private final GpuBuffer[] buffers = new GpuBuffer[RING];
    /**
     * send advances this, and the raw-index path then reuses the same slot for its index buffer.
     */
    private int slot;

    private BufferBuilder builder;
    private int rawVertices;
    // own index stream for raw-push batches, INT indices
    private ByteBufferBuilder indexStaging;
    private final GpuBuffer[] indexBuffers = new GpuBuffer[RING];
    private int rawIndices;

    /**
     * @param topology {@code QUADS} raw-push batches draw with 6 indices per 4 vertices;
     *                 other topologies use one index per vertex
     * @param initialCapacity the staging's initial capacity, bytes
     */
    public VertexRing(Supplier<String> label, VertexFormat format, PrimitiveTopology topology,
                      int initialCapacity) {
        this.label = label;
        this.format = format;
        this.topology = topology;
        this.staging = new ByteBufferBuilder(initialCapacity);
    }

    /** The frame's vertex builder, created on first use; {@link #upload()} retires it. */
    public VertexConsumer consumer() {
        if (builder == null) builder = Gpu.bufferBuilder(staging, topology, format);
        return builder;
    }

    /** Whether anything has been staged, through the consumer or raw. */
    public boolean building() {
        return builder != null || rawVertices > 0;
    }

    /** Raw push: reserves one vertex's bytes in the staging and returns its address. */
    public long vertex() {
        rawVertices++;
        // The caller must write exactly one vertex of the ring's format at the returned address.
        return staging.reserve(format.getVertexSize());
    }

    /** Raw push: reserves {@code count} INT indices in the index staging and returns their
     *  address. */
    public long indices(int count) {
        // Created lazily at 64 KiB; ring modes without their own indices never allocate it.
        if (indexStaging == null) indexStaging = new ByteBufferBuilder(64 * 1024);
        rawIndices += count;
        // Four bytes per index, matching the INT index type reported by Upload.
        return indexStaging.reserve(count * Integer.BYTES);
    }

    /** Raw push: reserves {@code count} vertices' bytes in the staging and returns their
     *  address. */
    public long vertices(int count) {
        rawVertices += count;
        return staging.reserve(format.getVertexSize() * count);
    }

    /** Vertices staged raw since the last upload (0 in consumer mode). */
    public int vertexCount() {
        return rawVertices;
    }

    /** Copies the staged data into the next ring buffer (growing it as needed) and describes
     *  how to draw it, or returns null when nothing was staged. */
    @Nullable
    public Upload upload() {
        // raw push with its own index stream
        if (rawIndices > 0) {
            // The counters are reset before building, so they are already zero even if a build
            // returns null.
            int idxCount = rawIndices;
            rawIndices = 0;
            rawVertices = 0;
            try (var result = staging.build();
                 var idxResult = indexStaging.build()) {
                if (result == null || idxResult == null) return null;
                // Must run before indexBuffers[slot] is read, so the index buffer shares the
                // vertex buffer's newly advanced slot.
                var up = send(result.byteBuffer(), idxCount);
                ByteBuffer indices = idxResult.byteBuffer();
                int size = indices.remaining();
                GpuDevice device = RenderSystem.getDevice();
                GpuBuffer indexBuffer = indexBuffers[slot];
                if (indexBuffer == null || indexBuffer.size() < size) {
                    if (indexBuffer != null) indexBuffer.close();
                    // The next power of two at or above size, at least 64 KiB: 100000 bytes gives
                    // 131072, and 131072 stays 131072.
                    long cap = Math.max(65536L, Long.highestOneBit(size - 1L) << 1);
                    int pool = slot; indexBuffer = device.createBuffer(() -> label.get() + " indices #" + pool, 72, cap);
                    indexBuffers[slot] = indexBuffer;
                }
                // The bytes must be copied before the try block closes the build result that owns
                // them.
                device.createCommandEncoder().writeToBuffer(indexBuffer.slice(0, size), indices);
                return new Upload(up.vertices(), indexBuffer, null, idxCount);
            }
        }
        if (rawVertices > 0) {
            int count = rawVertices;
            rawVertices = 0;
            try (var result = staging.build()) {
                if (result == null) return null;
                // quads draw as two triangles: 6 sequential indices per 4 vertices
                int indexCount = topology == PrimitiveTopology.QUADS ? count / 4 * 6 : count;
                return send(result.byteBuffer(), indexCount);
            }
        }
        // Raw data takes precedence, since both raw paths return before this point.
        if (builder == null) return null;
        BufferBuilder b = builder;
        builder = null;
        try (MeshData mesh = b.build()) {
            if (mesh == null) return null;
            return send(mesh.vertexBuffer(), mesh.drawState().indexCount());
        }
    }

    /** Advances to the next ring slot, grows its buffer if needed and writes the vertices
     *  into it. */
    private Upload send(ByteBuffer buffer, int indexCount) {
        int size = buffer.remaining();
        slot = (slot + 1) % RING;
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer vertexBuffer = buffers[slot];
        if (vertexBuffer == null || vertexBuffer.size() < size) { // never shrink, only grow when needed
            if (vertexBuffer != null) vertexBuffer.close();
            // At least 256 KiB: 300000 bytes gives 524288.
            long cap = Math.max(256 * 1024L, Long.highestOneBit(size - 1L) << 1); // next power of two
            int pool = slot; vertexBuffer = device.createBuffer(() -> label.get() + " #" + pool, 40, cap);
            buffers[slot] = vertexBuffer;
        }
        // Only the first size bytes are written; the rest of the buffer keeps older data.
        device.createCommandEncoder().writeToBuffer(vertexBuffer.slice(0, size), buffer);
        return new Upload(vertexBuffer, null, topology, indexCount);
    }

    @Override
    public void close() {
        for (int i = 0; i < RING; i++) {
            if (buffers[i] != null) { buffers[i].close(); buffers[i] = null; }
            if (indexBuffers[i] != null) { indexBuffers[i].close(); indexBuffers[i] = null; }
        }
        // Releases the staging, so the ring can't stage again after close.
        staging.close();
        if (indexStaging != null) indexStaging.close();
    }
}
