// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

/** Writes values into a buffer with std140 alignment, advancing its position. */
public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /** Pads with zeros to the next multiple of {@code alignment} from where writing began. */
    public Std140Builder align(int alignment) {
        while ((buffer.position() - start) % alignment != 0) buffer.put((byte) 0);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4);
        buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    /** Column-major, as four vec4 columns. */
    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }
}
