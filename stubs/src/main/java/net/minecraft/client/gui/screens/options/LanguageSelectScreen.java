// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The language choice. Closing it returns to the screen it was opened from. */
public class LanguageSelectScreen extends Screen {
    private final Screen lastScreen;

    public LanguageSelectScreen(Screen lastScreen, Options options, Object languageManager) {
        super(Component.translatable("options.language.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
