// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Offers a backup before opening a world; the skip button opens it without one. */
public class BackupConfirmScreen extends Screen {
    private final Runnable skip;

    public BackupConfirmScreen(Runnable skip) {
        super(Component.translatable("selectWorld.backupQuestion"));
        this.skip = skip;
    }

    @Override
    protected void init() {
        children.add(Button.builder(Component.translatable("selectWorld.backupJoinSkipButton"), b -> skip.run())
            .bounds(width / 2 - 75, height / 2, 150, 20).build());
    }
}
