// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** The renderer's global state: the device, shared samplers and index buffers, and the model-view matrix. */
public final class RenderSystem {
    private static @Nullable GpuDevice device;
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    private RenderSystem() {
    }

    /** The device, made on first use; shader sources come from assets/NAMESPACE/shaders/PATH.vsh and .fsh on the classpath. */
    public static GpuDevice getDevice() {
        // The device is made lazily in this stub, unlike the host, which throws when the device is
        // asked for before the window has set it up.
        if (device == null) device = new GpuDevice(RenderSystem::classpathShader);
        return device;
    }

    private static @Nullable String classpathShader(Identifier id, ShaderType type) {
        String name = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + type.extension();
        ClassLoader loader = RenderSystem.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read shader " + name, e);
        }
    }

    public static @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getDevice().precompilePipeline(pipeline);
    }

    /** @throws IllegalStateException when the pipeline's shaders could not be found */
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = getCompiledPipelineNullable(pipeline);
        if (compiled == null) throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " could not be compiled: shader source missing");
        return compiled;
    }

    /** Binds the renderer's own uniforms; with no GPU there are none to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static Matrix4f getModelViewMatrixCopy() {
        // The model-view matrix stays identity in this stub, as nothing here changes it, while the
        // host's follows its model-view stack.
        return new Matrix4f(MODEL_VIEW);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** One sampler per filter and addressing. */
    public static final class SamplerCache {
        private final Map<String, GpuSampler> samplers = new HashMap<>();

        private GpuSampler get(FilterMode filter, boolean repeat, boolean mipmaps) {
            return samplers.computeIfAbsent(filter + "/" + repeat + "/" + mipmaps, k -> new GpuSampler(filter, repeat, mipmaps));
        }

        public GpuSampler getClampToEdge(FilterMode filter) {
            return get(filter, false, false);
        }

        public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
            return get(filter, false, mipmaps);
        }

        public GpuSampler getRepeat(FilterMode filter) {
            return get(filter, true, false);
        }
    }

    /** Per-draw transforms, each written into a small uniform buffer of its own. */
    public static final class DynamicUniforms {
        private static final int BYTES = 160;

        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colour, Vector3fc offset, Matrix4fc texture) {
            ByteBuffer bytes = ByteBuffer.allocateDirect(BYTES).order(ByteOrder.nativeOrder());
            Std140Builder.intoBuffer(bytes).putMat4f(modelView).putVec4(colour.x(), colour.y(), colour.z(), colour.w())
                    .putVec4(offset.x(), offset.y(), offset.z(), 0.0F).putMat4f(texture);
            bytes.flip();
            // Each call makes a fresh buffer here, whereas the host's dynamic uniforms write into
            // a shared ring buffer that is reused from frame to frame.
            return getDevice().createBuffer(() -> "Dynamic transforms", 128, bytes).slice();
        }
    }

    /** A shared index buffer that counts up through the vertices, grown on demand; quads as two triangles each. */
    public static final class AutoStorageIndexBuffer {
        private static final int[] QUAD_CORNERS = {0, 1, 2, 2, 3, 0};
        private final PrimitiveTopology topology;
        private @Nullable GpuBuffer buffer;
        private int indices;

        private AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || indices < indexCount) {
                if (buffer != null) buffer.close();
                indices = Math.max(indexCount, 6);
                ByteBuffer bytes = ByteBuffer.allocate(indices * Integer.BYTES).order(ByteOrder.nativeOrder());
                for (int i = 0; i < indices; i++) {
                    int quad = i / 6, corner = i % 6;
                    bytes.putInt(topology == PrimitiveTopology.QUADS ? quad * 4 + QUAD_CORNERS[corner] : i);
                }
                bytes.flip();
                buffer = getDevice().createBuffer(() -> "Sequential " + topology + " indices", 64, bytes);
            }
            return buffer;
        }

        public IndexType type() {
            // Always INT in this stub, unlike the host's sequential buffer, which starts with
            // 16-bit indices and moves to 32-bit only once the index count needs them.
            return IndexType.INT;
        }
    }
}
