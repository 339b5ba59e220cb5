// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/** A growable block of native memory that bytes are staged in, handed out batch by batch. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    /** Where the current batch starts, and where the next reservation goes. */
    private int start;
    private int end;

    public ByteBufferBuilder(int capacity) {
        buffer = MemoryUtil.memAlloc(Math.max(16, capacity));
    }

    /** Reserves {@code bytes} bytes and returns their address; valid until the next reservation. */
    public long reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("Builder is closed");
        if (end + bytes > buffer.capacity()) {
            int capacity = buffer.capacity();
            while (end + bytes > capacity) capacity = Math.multiplyExact(capacity, 2);
            buffer = MemoryUtil.memRealloc(buffer, capacity);
        }
        long address = MemoryUtil.memAddress(buffer, end);
        end += bytes;
        return address;
    }

    /** The bytes reserved since the last build, or null when there are none. */
    public @Nullable Result build() {
        if (end == start) return null;
        Result result = new Result(MemoryUtil.memSlice(buffer, start, end - start));
        start = end;
        return result;
    }

    @Override
    public void close() {
        if (buffer != null) MemoryUtil.memFree(buffer);
        buffer = null;
    }

    /** One batch of bytes; it stays readable until the builder stages past it or closes. */
    public final class Result implements AutoCloseable {
        private final ByteBuffer bytes;

        private Result(ByteBuffer bytes) {
            this.bytes = bytes;
        }

        public ByteBuffer byteBuffer() {
            return bytes;
        }

        /** Hands the space back once nothing has been staged after this batch. */
        @Override
        public void close() {
            if (start == end) {
                start = 0;
                end = 0;
            }
        }
    }
}
