// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A device with no GPU behind it: it hands out buffers, textures and encoders, and compiles pipelines from their sources. */
public class GpuDevice {
    private final ShaderSource shaderSource;
    private final PipelineBuilder pipelineBuilder = new PipelineBuilder();
    private final Map<RenderPipeline, Optional<CompiledRenderPipeline>> compiled = new HashMap<>();

    public GpuDevice(ShaderSource shaderSource) {
        this.shaderSource = shaderSource;
    }

    public record DeviceInfo(boolean zZeroToOne) {
        public boolean isZZeroToOne() {
            return zZeroToOne;
        }
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(true);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    /** A buffer holding a copy of {@code data}'s remaining bytes. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label, usage, data.remaining());
        buffer.slice().write(data);
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format,
                                    int width, int height, int depth, int mips) {
        return new GpuTexture(label, usage, format, width, height, depth, mips);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /** The compiled pipeline, or null when one of its shaders has no source; the answer is kept. */
    public @Nullable CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, p -> Optional.ofNullable(pipelineBuilder.generateBackendCreateInfo(
                p, shaderSource, new ReferenceArrayList<>(), new Object2IntOpenHashMap<>()))).orElse(null);
    }
}
