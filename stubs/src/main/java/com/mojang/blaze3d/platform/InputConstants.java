// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/** Keys and buttons, and which keys are held. */
public final class InputConstants {
    /** The keys held now; the host's keyboard events keep it current. */
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD,
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key or mouse button. */
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Letters and digits by their SDL scancode, other keys by their number. */
        public Component getDisplayName() {
            if (type == Type.KEYBOARD && value >= 4 && value <= 29) return Component.literal(String.valueOf((char) ('A' + value - 4)));
            if (type == Type.KEYBOARD && value >= 30 && value <= 39) return Component.literal(String.valueOf((value - 29) % 10));
            return Component.literal((type == Type.MOUSE ? "Button " : "Key ") + value);
        }
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** Where the host's keyboard reports a key going down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
        net.minecraft.client.KeyMapping.set(Type.KEYBOARD.getOrCreate(key), down);
    }
}
