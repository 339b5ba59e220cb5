// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

/** A pipeline whose shader sources were found and prepared, with its uniforms in binding order. */
public record CompiledRenderPipeline(RenderPipeline pipeline, String vertexSource, String fragmentSource,
                                     List<String> uniforms) {
}
