// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.state;

/** A map's state, refilled each frame it is drawn. */
public class MapRenderState {
}
