// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components.toasts;

/** A notice shown in the corner for a while. */
public interface Toast {
    enum Visibility {
        SHOW,
        HIDE
    }
}
