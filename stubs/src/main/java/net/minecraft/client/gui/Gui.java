// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen and the toasts. */
public class Gui {
    public final ToastManager toasts = new ToastManager();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen and opens the given one (null for none) at the window's GUI size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null) old.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            var window = minecraft.getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The loading overlay over the screen; the stand-in has none. */
    public Object overlay() {
        return null;
    }
}
