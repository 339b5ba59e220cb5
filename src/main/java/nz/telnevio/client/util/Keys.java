package nz.telnevio.client.util;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import nz.telnevio.client.compat.Input;

/** Synthesises key-mapping presses and holds. A press marks the mapping down for a number of ticks, then
 *  releases it unless the user is physically holding the bound key or button. */
public final class Keys {

    /** Sentinel remaining-ticks meaning "hold until released". */
    private static final int HELD = Integer.MAX_VALUE;

    private static final Map<KeyMapping, Integer> presses = new HashMap<>();

    private Keys() {}

    /** Press {@code key} for {@code ticks} client ticks (the longer of this and any pending press). */
    public static void press(KeyMapping key, int ticks) {
        key.setDown(true);
        presses.merge(key, ticks, Math::max);
    }

    /** Press {@code key} and hold it until {@link #release}. */
    public static void hold(KeyMapping key) {
        key.setDown(true);
        presses.put(key, HELD);
    }

    /** Holds or releases {@code key}. */
    public static void set(KeyMapping key, boolean down) {
        if (down) hold(key);
        else release(key);
    }

    /** Stop pressing {@code key}; it is set up again unless the user is physically holding it. */
    public static void release(KeyMapping key) {
        if (presses.remove(key) != null && !physicallyDown(key)) {
            key.setDown(false);
        }
    }

    /** Whether {@code key} currently has a synthetic press or hold. */
    public static boolean pressed(KeyMapping key) {
        return presses.containsKey(key);
    }

    /** Re-asserts every hold, counts down quick presses and releases finished ones unless physically held. */
    public static void tick() {
        Iterator<Map.Entry<KeyMapping, Integer>> it = presses.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<KeyMapping, Integer> entry = it.next();
            if (entry.getValue() == HELD) {
                entry.getKey().setDown(true);
            } else if (entry.getValue() - 1 <= 0) {
                if (!physicallyDown(entry.getKey())) entry.getKey().setDown(false);
                it.remove();
            } else {
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    /** Whether the hardware key/button backing {@code key} is currently held (keyboard or mouse). */
    public static boolean physicallyDown(KeyMapping key) {
        Window window = Minecraft.getInstance().getWindow();
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        if (bound.getType() == InputConstants.Type.MOUSE) return Input.isMouseDown(window, bound.getValue());
        if (bound.getType() != Input.KEYBOARD || bound.getValue() < 0) return false;
        return Input.isKeyDown(window, bound.getValue());
    }

}
