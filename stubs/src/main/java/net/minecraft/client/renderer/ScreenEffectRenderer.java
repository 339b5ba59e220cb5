// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

/** Draws effects over the whole screen, such as an item's activation. */
public class ScreenEffectRenderer {
}
