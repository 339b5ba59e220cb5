// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.chunk;

/** The blocks around a chunk section, copied for building its mesh. */
public class RenderSectionRegion {
}
