// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap state each frame. */
public class LightmapRenderStateExtractor {
    public static final int WHITE = 0xFFFFFF;

    /** The stand-in has no light sources, so it leaves the state as it was. */
    public void extract(LightmapRenderState state, float gamma) {
    }
}
