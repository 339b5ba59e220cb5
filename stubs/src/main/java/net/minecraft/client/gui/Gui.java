// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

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

    /** The crosshair sprite at the screen's centre. */
    public void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/crosshair"),
                (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15);
    }

    /** The selection box over the selected hotbar slot. */
    public void extractItemHotbar(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (minecraft.player == null) return;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar_selection"),
                graphics.guiWidth() / 2 - 92 + minecraft.player.getInventory().getSelectedSlot() * 20,
                graphics.guiHeight() - 23, 24, 23);
    }

    /** Full-screen overlays; the stand-in has no art for them and draws nothing. */
    public void extractVignette(GuiGraphicsExtractor graphics, Entity camera) {
    }

    public void extractTextureOverlay(GuiGraphicsExtractor graphics, Identifier texture, float alpha) {
    }

    public void extractPortalOverlay(GuiGraphicsExtractor graphics, float alpha) {
    }

    /** The loading overlay over the screen; the stand-in has none. */
    public Object overlay() {
        return null;
    }
}
