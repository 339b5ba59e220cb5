// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.state;

/** What the lightmap is rebuilt from. */
public class LightmapRenderState {
    public float nightVisionEffectIntensity;
    /** 0xRRGGBB. */
    public int nightVisionColor;
    public boolean needsUpdate;
}
