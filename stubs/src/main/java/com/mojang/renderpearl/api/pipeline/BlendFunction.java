// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

/** How a pipeline's output is blended into its target. */
public enum BlendFunction {
    TRANSLUCENT,
    ADDITIVE,
    LIGHTNING
}
