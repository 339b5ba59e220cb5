// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

/** Collects what is to be drawn this frame. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
}
