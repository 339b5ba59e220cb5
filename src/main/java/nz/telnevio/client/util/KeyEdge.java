package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.input.KeyNames;
import nz.telnevio.setting.KeybindSetting;

/** Detects a fresh press of a bindable {@link KeybindSetting}: true exactly on the poll where the key goes down
 *  while a player exists and no screen is open. */
public final class KeyEdge {

    private final KeybindSetting key;
    private boolean wasDown;

    public KeyEdge(KeybindSetting key) {
        this.key = key;
    }

    /** True only on the poll where the bound key went from up to down, in play — a single trigger per press. */
    public boolean pressed() {
        Minecraft client = Minecraft.getInstance();
        boolean down = key.isBound() && KeyNames.isDown(client.getWindow(), key.get());
        boolean fresh = down && !wasDown && client.gui.screen() == null && client.player != null;
        wasDown = down;
        return fresh;
    }
}
