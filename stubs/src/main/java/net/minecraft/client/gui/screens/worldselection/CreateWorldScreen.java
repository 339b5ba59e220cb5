// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The new world settings. Closing it runs the close action it was opened with. */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;

    private CreateWorldScreen(Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
