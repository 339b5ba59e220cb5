// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The in-game menu, with a button back to the game. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        children.add(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
            .bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
    }
}
