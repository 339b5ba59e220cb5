// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

/** The settings every shader reads, set once a frame. */
public class GlobalSettingsUniform {
    /** Sets this frame's glint strength; the stand-in has no shaders to hand it to. */
    public void update(double glintStrength) {
    }
}
