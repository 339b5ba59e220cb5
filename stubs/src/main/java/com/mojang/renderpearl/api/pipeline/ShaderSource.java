// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Gives a shader's source text, or null when there is none. */
@FunctionalInterface
public interface ShaderSource {
    @Nullable String get(Identifier id, ShaderType type);
}
