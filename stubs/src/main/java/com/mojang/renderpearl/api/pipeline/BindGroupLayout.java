// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

/** The named uniforms a pipeline binds, in order. */
public record BindGroupLayout(List<Entry> entries) {

    public record Entry(String name, UniformType type) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
