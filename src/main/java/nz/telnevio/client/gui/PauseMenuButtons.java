/*
 * Adds a Player History button to the pause screen after it initialises. It puts the new button
 * where the lowest Button widget was, and moves that widget down one row. Other screens are left
 * untouched, and if the pause screen has no Button the handler does nothing.
 */
package nz.telnevio.client.gui;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

/** Adds the player-history entry point to the pause menu, in place of the bottom-most button, which moves down. */
public final class PauseMenuButtons {

    private PauseMenuButtons() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof PauseScreen)) {
                return;
            }
            // Find the bottom-most button.
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            AbstractWidget anchor = null;
            for (AbstractWidget widget : widgets) {
                // Strict comparison keeps the first widget found when several share the lowest y.
                if (widget instanceof Button && (anchor == null || widget.getY() > anchor.getY())) {
                    anchor = widget;
                }
            }
            if (anchor == null) {
                return;
            }

            Button button = Button.builder(Component.literal("Player History"),
                            pressed -> mc.gui.setScreen(new PlayerHistoryScreen(screen)))
                    .bounds(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight())
                    .build();
            // Shifts the old bottom button down by its own height plus a 4-pixel gap, so the new
            // button takes its former slot.
            anchor.setY(anchor.getY() + anchor.getHeight() + 4);

            widgets.add(button);
        });
    }
}
