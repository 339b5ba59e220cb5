package nz.telnevio.client.input;

import com.mojang.blaze3d.platform.Window;

import nz.telnevio.client.compat.Input;

/**
 * Display names and held state for bind codes. Keyboard keys use their SDL scancodes; mouse
 * buttons are stored above the keyboard range, starting at {@link #MOUSE}.
 */
public final class KeyNames {
    /** Mouse buttons bind onto the key axis above the keyboard. */
    public static final int MOUSE = 1000;

    private KeyNames() {
    }

    public static int mouse(int button) {
        // Mouse button 1 becomes code 1001, button 4 becomes 1004. SDL scancodes stay below 1000,
        // so the two ranges never overlap.
        return MOUSE + button;
    }

    /** Mouse buttons that may be bound: 2 and 4 to 8. */
    public static boolean bindable(int button) {
        return button != 1 && button != 3 && button >= 2 && button <= Input.LAST_MOUSE_BUTTON;
    }

    /** Whether the key or mouse button behind a bind code is held. */
    public static boolean isDown(Window window, int key) {
        // Codes at or above MOUSE are read as mouse buttons. Negative codes, including -1 for an
        // unbound key, are never reported as held.
        if (key >= MOUSE) {
            return Input.isMouseDown(window, key - MOUSE);
        }
        return key >= 0 && Input.isKeyDown(window, key);
    }

    public static String name(int key) {
        if (key == -1) {
            return "None";
        }
        if (key >= MOUSE) {
            int button = key - MOUSE;
            return switch (button) {
                case 2 -> "Middle Mouse";
                default -> "Mouse " + button;
            };
        }
        // The key name comes from the game's keyboard mapping, so it follows the user's layout and
        // language.
        var keyCode = Input.KEYBOARD.getOrCreate(key);
        return keyCode.getDisplayName().getString();
    }
}
