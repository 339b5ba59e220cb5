/*
 * Reads a figure from a little-endian binary stream and keeps its joints, parts, vertex data and
 * triangle index list. read checks the magic bytes and version, reads length-prefixed sections
 * whose counts are capped by count, then passes everything to the constructor. The constructor
 * enforces the cross-references (extras size, index range, part ranges), and read reports any such
 * failure as an IOException. The per-vertex accessors index straight into the flat arrays, using
 * STRIDE floats and four extra bytes per vertex.
 */
package nz.telnevio.cosmetic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A figure: joints, parts, and indexed vertices. Each vertex is eight floats
 * (position, normal, texture) plus four bytes (occlusion, glow mask, ramp
 * position, bend), decoded by the accessors below.
 */
public final class Model {

    /** The only model file version {@link #read} accepts. */
    public static final int VERSION = 1;

    /** Floats per vertex. */
    public static final int STRIDE = 8;

    /**
     * The parent joint is a plain int index into the joint list.
     */
    public record Joint(String name, int parent, float px, float py, float pz) { }

    /**
     * firstIndex and indexCount select a slice of indices(). The constructor requires that slice
     * to be whole triangles inside the array.
     */
    public record Part(String name, int joint, int firstIndex, int indexCount) { }

    private final List<Joint> joints;
    private final List<Part> parts;
    private final float[] vertices;
    private final byte[] extras;
    private final int[] indices;

    public Model(List<Joint> joints, List<Part> parts, float[] vertices, byte[] extras, int[] indices) {
        this.joints = List.copyOf(joints);
        this.parts = List.copyOf(parts);
        // The three arrays are kept as given, not copied, and indices() hands back this same
        // array.
        this.vertices = vertices;
        this.extras = extras;
        this.indices = indices;
        int vertexCount = vertexCount();
        // Each vertex needs four extra bytes: 10 vertices means 80 floats and 40 extra bytes.
        if (extras.length != vertexCount * 4) {
            throw new IllegalArgumentException("Vertex extras do not match vertex count");
        }
        for (int index : indices) {
            if (index < 0 || index >= vertexCount) {
                throw new IllegalArgumentException("Index " + index + " out of range");
            }
        }
        for (Part part : parts) {
            // indexCount must be a multiple of three, since parts are triangle lists. For example,
            // firstIndex 6 with indexCount 9 needs at least 15 indices.
            if (part.firstIndex < 0 || part.indexCount < 0 || part.indexCount % 3 != 0 || part.firstIndex + part.indexCount > indices.length) {
                throw new IllegalArgumentException("Part " + part.name + " has a bad index range");
            }
            if (part.joint >= joints.size()) {
                throw new IllegalArgumentException("Part " + part.name + " names a missing joint");
            }
        }
    }

    public static Model read(InputStream stream) throws IOException {
        byte[] whole = stream.readAllBytes();
        ByteBuffer data = ByteBuffer.wrap(whole).order(ByteOrder.LITTLE_ENDIAN);
        // Eight bytes cover the four magic bytes plus the version int. The length check
        // short-circuits first, so a short file fails here rather than with an underflow outside
        // the try.
        if (whole.length < 8 || data.get() != 'T' || data.get() != 'M' || data.get() != 'D' || data.get() != 'L') {
            throw new IOException("Not a model file");
        }
        int version = data.getInt();
        if (version != VERSION) {
            throw new IOException("Unsupported model version " + version);
        }
        try {
            List<Joint> joints = new ArrayList<>();
            // Counts read as 256 or less are accepted.
            for (int i = count(data, 256); i-- > 0;) {
                // Java evaluates arguments left to right, so this matches the file order: name,
                // parent int, then three position floats.
                joints.add(new Joint(name(data), data.getInt(), data.getFloat(), data.getFloat(), data.getFloat()));
            }
            List<Part> parts = new ArrayList<>();
            for (int i = count(data, 256); i-- > 0;) {
                // Part names are interned, while joint names are not.
                parts.add(new Part(name(data).intern(), data.getInt(), data.getInt(), data.getInt()));
            }
            // The cap of 1,048,576 vertices bounds the float array at 8,388,608 entries (32 MiB)
            // before any vertex data is read.
            int vertexCount = count(data, 1 << 20);
            float[] vertices = new float[STRIDE * vertexCount];
            byte[] extras = new byte[4 * vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                for (int at = 0; at < STRIDE; at++) {
                    vertices[STRIDE * i + at] = data.getFloat();
                }
                // In the file, each vertex is 36 bytes: eight floats followed directly by its four
                // extra bytes.
                data.get(extras, 4 * i, 4);
            }
            int[] indices = new int[count(data, 1 << 22)];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = data.getInt();
            }
            return new Model(joints, parts, vertices, extras, indices);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Damaged model file: " + e.getMessage(), e);
        }
    }

    /**
     * Rejects a negative count or one above max before any array is sized from it.
     */
    private static int count(ByteBuffer data, int max) throws IOException {
        int n = data.getInt();
        if (n < 0 || n > max) {
            throw new IOException("Implausible count " + n);
        }
        return n;
    }

    private static String name(ByteBuffer data) {
        // The length is one unsigned byte, so a name holds 0 to 255 UTF-8 bytes. The mask turns
        // 0x80 to 0xFF into 128 to 255 instead of a negative size.
        byte[] bytes = new byte[data.get() & 0xFF];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public List<Joint> joints() {
        return Collections.unmodifiableList(joints);
    }

    public List<Part> parts() {
        return Collections.unmodifiableList(parts);
    }

    public int vertexCount() {
        return vertices.length / STRIDE;
    }

    public int[] indices() {
        return indices;
    }

    /**
     * Vertex i occupies floats 8i to 8i+7: position, normal, then texture coordinates.
     */
    public float x(int vertex) { return vertices[STRIDE * vertex]; }
    public float y(int vertex) { return vertices[STRIDE * vertex + 1]; }
    public float z(int vertex) { return vertices[STRIDE * vertex + 2]; }
    public float nx(int vertex) { return vertices[STRIDE * vertex + 3]; }
    public float ny(int vertex) { return vertices[STRIDE * vertex + 4]; }
    public float nz(int vertex) { return vertices[STRIDE * vertex + 5]; }
    public float u(int vertex) { return vertices[STRIDE * vertex + 6]; }
    public float v(int vertex) { return vertices[STRIDE * vertex + 7]; }

    /** Baked occlusion, 0..1. */
    public double occlusion(int vertex) { return (extras[4 * vertex] & 0xFF) / 255.0; }

    /** Glow mask, 0..1. */
    public double glowMask(int vertex) { return (extras[4 * vertex + 1] & 0xFF) / 255.0; }

    /** Where on its finish's ramp the vertex reads, 0 shadow through 1 highlight. */
    public double ramp(int vertex) { return (extras[4 * vertex + 2] & 0xFF) / 255.0; }

    /** Bend weight, 0..1. */
    public double bend(int vertex) {
        // Each extra byte maps linearly onto 0..1: 0xFF gives 1.0 and 0x80 gives 128/255, about
        // 0.502.
        return (extras[4 * vertex + 3] & 0xFF) / 255.0;
    }

    /**
     * Runs a linear scan that returns the first part whose name matches, or null when none does.
     */
    public Part part(String name) {
        for (Part part : parts) {
            if (part.name.equals(name)) {
                return part;
            }
        }
        return null;
    }
}
