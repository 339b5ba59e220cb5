// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The key binding settings. */
public class KeyBindsScreen extends Screen {
    public KeyBindsScreen() {
        super(Component.translatable("controls.keybinds.title"));
    }
}
