// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The online play warning. Closing it returns to the screen it was opened from. */
public class SafetyScreen extends Screen {
    private final Screen lastScreen;

    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
