// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Prepares a pipeline's shader sources for the device. */
public class PipelineBuilder {

    /**
     * Loads both shaders, adds the pipeline's defines, and lists its uniforms in binding order.
     *
     * @return null when a shader is missing or has no source
     */
    public @Nullable CompiledRenderPipeline generateBackendCreateInfo(RenderPipeline pipeline, ShaderSource source,
                                                                      ReferenceArrayList<String> uniforms,
                                                                      Object2IntOpenHashMap<String> bindings) {
        Identifier vertexPath = pipeline.getShaders().get(ShaderType.VERTEX);
        Identifier fragmentPath = pipeline.getShaders().get(ShaderType.FRAGMENT);
        if (vertexPath == null || fragmentPath == null) return null;
        String vertex = loadShaderSource(vertexPath, ShaderType.VERTEX, source);
        String fragment = loadShaderSource(fragmentPath, ShaderType.FRAGMENT, source);
        if (vertex == null || fragment == null) return null;
        for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            for (BindGroupLayout.Entry entry : layout.entries()) {
                if (bindings.containsKey(entry.name())) continue;
                bindings.put(entry.name(), uniforms.size());
                uniforms.add(entry.name());
            }
        }
        return new CompiledRenderPipeline(pipeline, define(vertex, pipeline.getShaderDefines()),
                define(fragment, pipeline.getShaderDefines()), List.copyOf(uniforms));
    }

    /** The shader's source text, or null when there is none. */
    public static @Nullable String loadShaderSource(Identifier path, ShaderType type, ShaderSource source) {
        return source.get(path, type);
    }

    /** Puts a #define for each name after the #version line, or at the top when there is none. */
    private static String define(String source, List<String> defines) {
        if (defines.isEmpty()) return source;
        StringBuilder lines = new StringBuilder();
        for (String name : defines) lines.append("#define ").append(name).append('\n');
        int version = source.startsWith("#version") ? 0 : source.indexOf("\n#version");
        if (version < 0) return lines + source;
        int end = source.indexOf('\n', version + 1);
        return end < 0 ? source + "\n" + lines : source.substring(0, end + 1) + lines + source.substring(end + 1);
    }
}
