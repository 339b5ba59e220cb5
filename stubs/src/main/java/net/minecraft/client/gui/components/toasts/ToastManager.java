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

    /** A toast on screen as it slides in and out; the mod's ToastEaseMixin eases its slide. */
    private static final class ToastInstance {
        private float visiblePortion;
        private Toast.Visibility visibility = Toast.Visibility.SHOW;

        private void calculateVisiblePortion(long gameTime) {
            visiblePortion = visibility == Toast.Visibility.SHOW ? 1.0F : 0.0F;
        }
    }
}
