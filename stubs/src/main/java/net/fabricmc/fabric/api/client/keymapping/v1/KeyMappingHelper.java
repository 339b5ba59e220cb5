// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** The mods' key bindings; the host presses them with KeyMapping.setDown. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> KEYS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() { }

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        KEYS.add(key);
        return key;
    }

    /** The key or button the binding is set to. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping key) {
        return new InputConstants.Key(key.type(), key.code());
    }
}
