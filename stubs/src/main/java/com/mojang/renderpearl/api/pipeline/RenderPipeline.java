// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Everything needed to compile and bind a shader program. */
public final class RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final List<String> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final @Nullable DepthStencilState depthStencilState;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        if (b.location == null) throw new IllegalStateException("A pipeline needs a location");
        this.location = b.location;
        this.shaders = Map.copyOf(b.shaders);
        this.shaderDefines = List.copyOf(b.shaderDefines);
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.colorTargetStates = List.copyOf(b.colorTargetStates);
        List<VertexFormat> bindings = new ArrayList<>();
        for (int i = 0; i < b.vertexBindings.size(); i++) {
            if (b.vertexBindings.get(i) == null) throw new IllegalStateException(location + ": vertex binding " + i + " missing");
            bindings.add(b.vertexBindings.get(i));
        }
        this.vertexFormatBindings = List.copyOf(bindings);
        this.primitiveTopology = b.primitiveTopology == null ? PrimitiveTopology.TRIANGLES : b.primitiveTopology;
        this.depthStencilState = b.depthStencilState;
        this.cull = b.cull;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.apply(snippet.parts);
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, Identifier> getShaders() {
        return shaders;
    }

    public List<String> getShaderDefines() {
        return shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    public List<VertexFormat> getVertexFormatBindings() {
        return vertexFormatBindings;
    }

    public VertexFormat getVertexFormatBinding(int binding) {
        return vertexFormatBindings.get(binding);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public @Nullable DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public boolean isCull() {
        return cull;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Shared parts that several pipelines start from. */
    public static final class Snippet {
        private final Builder parts;

        private Snippet(Builder parts) {
            this.parts = parts;
        }
    }

    public static final class Builder {
        private @Nullable Identifier location;
        private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private final List<VertexFormat> vertexBindings = new ArrayList<>();
        private @Nullable PrimitiveTopology primitiveTopology;
        private @Nullable DepthStencilState depthStencilState;
        private boolean cull = true;

        private Builder() {
        }

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            shaders.putAll(other.shaders);
            shaderDefines.addAll(other.shaderDefines);
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            if (!other.colorTargetStates.isEmpty()) {
                colorTargetStates.clear();
                colorTargetStates.addAll(other.colorTargetStates);
            }
            for (int i = 0; i < other.vertexBindings.size(); i++) {
                if (other.vertexBindings.get(i) != null) withVertexBinding(i, other.vertexBindings.get(i));
            }
            if (other.primitiveTopology != null) primitiveTopology = other.primitiveTopology;
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            cull = other.cull;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            shaders.put(ShaderType.VERTEX, shader);
            return this;
        }

        public Builder withVertexShader(String path) {
            return withVertexShader(Identifier.withDefaultNamespace(path));
        }

        public Builder withFragmentShader(Identifier shader) {
            shaders.put(ShaderType.FRAGMENT, shader);
            return this;
        }

        public Builder withFragmentShader(String path) {
            return withFragmentShader(Identifier.withDefaultNamespace(path));
        }

        public Builder withShaderDefine(String name) {
            shaderDefines.add(name);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        /** Replaces the colour target. */
        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetStates.clear();
            colorTargetStates.add(state);
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            while (vertexBindings.size() <= binding) vertexBindings.add(null);
            vertexBindings.set(binding, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        /** Empty means no depth or stencil test. */
        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depthStencilState = state.orElse(null);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            Builder parts = new Builder();
            parts.apply(this);
            return new Snippet(parts);
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
