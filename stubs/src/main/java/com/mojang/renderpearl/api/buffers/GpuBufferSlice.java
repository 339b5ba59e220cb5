// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** A byte range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    /** Writes {@code bytes} into the range; more bytes than the range holds is an error. */
    public void write(ByteBuffer bytes) {
        if (bytes.remaining() > length)
            throw new IndexOutOfBoundsException(bytes.remaining() + " bytes into a " + length + " byte slice");
        buffer.write(offset, bytes);
    }
}
