// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.input;

/** A key press: the key code and the held modifier bits. */
public record KeyEvent(int key, int modifiers) {
}
