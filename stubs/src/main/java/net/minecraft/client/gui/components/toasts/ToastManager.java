// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** Holds the toasts added, oldest first. */
public class ToastManager {
    public final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }
}
