// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.worldselection;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Edits a world's settings; closing it answers the callback with no change. */
public class EditWorldScreen extends Screen {
    private final LevelStorageSource.LevelStorageAccess access;
    private final BooleanConsumer callback;

    private EditWorldScreen(LevelStorageSource.LevelStorageAccess access, BooleanConsumer callback) {
        super(Component.translatable("selectWorld.edit.title"));
        this.access = access;
        this.callback = callback;
    }

    public static EditWorldScreen create(Minecraft minecraft, LevelStorageSource.LevelStorageAccess access, BooleanConsumer callback) {
        return new EditWorldScreen(access, callback);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
