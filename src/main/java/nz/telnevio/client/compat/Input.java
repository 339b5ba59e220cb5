package nz.telnevio.client.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLMouse;

/** Reading physical keys and mouse buttons. */
public final class Input {

    /** The keyboard input type. */
    public static final InputConstants.Type KEYBOARD = InputConstants.Type.KEYBOARD;
    /** SDL's scancode for the numpad minus key. */
    public static final int KEY_NUMPAD_SUBTRACT = 86;
    /** Highest mouse button number accepted by {@link #isMouseDown}. */
    public static final int LAST_MOUSE_BUTTON = 8;

    private Input() { }

    public static boolean isKeyDown(Window window, int keyCode) {
        // The window argument is not used; only the key code is checked.
        return InputConstants.isKeyDown(keyCode);
    }

    public static void startTyping(Object screen) {
        Minecraft.getInstance().textInputManager()
                .startTextInput(screen);
    }

    /** Asks SDL directly for the mouse state; buttons count from 1. */
    public static boolean isMouseDown(Window window, int button) {
        // Accepts 1..LAST_MOUSE_BUTTON. 0 is refused by the next check.
        if (button < 0 || button > LAST_MOUSE_BUTTON) return false;
        if (button <= 0) return false;
        // Null buffers skip the cursor position; only the button mask is wanted.
        FloatBuffer x = null;
        // Button 1 is bit 0, so button 3 tests mask 4.
        return (SDLMouse.SDL_GetMouseState(x, x) & (1 << (button - 1))) != 0;
    }
}
