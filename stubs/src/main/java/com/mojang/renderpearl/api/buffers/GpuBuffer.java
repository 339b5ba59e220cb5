// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** A buffer that keeps what is written to it in memory, as there is no GPU behind it. */
public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.data = ByteBuffer.allocate(Math.toIntExact(size));
    }

    public long size() {
        return data.capacity();
    }

    private String label() {
        return label.get();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size())
            throw new IndexOutOfBoundsException("Slice " + offset + "+" + length + " of a " + size() + " byte buffer");
        return new GpuBufferSlice(this, offset, length);
    }

    /** Copies {@code bytes} (from their position) in at {@code offset}. */
    void write(long offset, ByteBuffer bytes) {
        if (closed) throw new IllegalStateException("Buffer " + label() + " is closed");
        data.put(Math.toIntExact(offset), bytes.duplicate(), bytes.position(), bytes.remaining());
    }

    @Override
    public void close() {
        closed = true;
    }
}
