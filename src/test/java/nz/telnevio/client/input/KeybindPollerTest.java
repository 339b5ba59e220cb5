/*
 * Tests KeybindPoller, which reads held keys from InputConstants on each tick and toggles or holds
 * the modules bound to them. Each test presses keys with setKeyDown, calls tick and checks the
 * module state; a press counts once however many ticks it is held. Keys are released and the
 * screen closed after every test, so held state does not leak into the next test.
 */
package nz.telnevio.client.input;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.free.FreeGateScreen;
import nz.telnevio.client.modules.render.Fullbright;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

class KeybindPollerTest {
    private static final int F = 9;
    private static final int RIGHT_SHIFT = 229;

    /**
     * JUnit makes a new instance for each test, so each test gets the started client through this
     * field.
     */
    private final Minecraft mc = TestClient.start();

    @AfterEach
    void release() {
        InputConstants.setKeyDown(F, false);
        InputConstants.setKeyDown(RIGHT_SHIFT, false);
        mc.gui.setScreen(null);
    }

    @Test
    void aModuleKeyTogglesItsModuleOncePerPress() {
        HostExample.joinWorld(mc);
        // As when access is granted: a manager with no guard.
        ModuleManager modules = new ModuleManager(new EventBus());
        Fullbright fullbright = modules.register(new Fullbright());
        fullbright.keybind().set(F);
        KeybindPoller keys = new KeybindPoller(modules);

        InputConstants.setKeyDown(F, true);
        // Two ticks with the key held: the second is not a new press, so the module is toggled
        // only once.
        keys.tick(mc);
        keys.tick(mc);
        assertTrue(fullbright.isEnabled());
        InputConstants.setKeyDown(F, false);
        // A tick with the key up ends the press, so the next key down counts as a new one.
        keys.tick(mc);
        InputConstants.setKeyDown(F, true);
        keys.tick(mc);
        assertFalse(fullbright.isEnabled());
    }

    @Test
    void theMenuKeyOpensTheMenuBehindTheFreeGate() {
        HostExample.joinWorld(mc);
        InputConstants.setKeyDown(RIGHT_SHIFT, true);
        // A host tick is enough for the client to notice the held menu key.
        HostExample.tick(mc);
        // Not signed in: the menu shows the Free gate in its place.
        assertInstanceOf(FreeGateScreen.class, mc.gui.screen());
    }

    @Test
    void aHoldKeyEnablesWhileDownAndNoBindFiresUnderAScreen() {
        HostExample.joinWorld(mc);
        ModuleManager modules = new ModuleManager(new EventBus());
        Fullbright fullbright = modules.register(new Fullbright());
        fullbright.keybind().set(F);
        // With this on, the module stays enabled only while its key is down.
        fullbright.disableOnKeyRelease().set(true);
        KeybindPoller keys = new KeybindPoller(modules);

        InputConstants.setKeyDown(F, true);
        keys.tick(mc);
        assertTrue(fullbright.isEnabled());
        // Let go inside a menu: the hold still ends.
        mc.gui.setScreen(new PauseScreen());
        InputConstants.setKeyDown(F, false);
        keys.tick(mc);
        assertFalse(fullbright.isEnabled());

        fullbright.disableOnKeyRelease().set(false);
        InputConstants.setKeyDown(F, true);
        // Pressed under the pause screen, so no bind fires and the module stays off.
        keys.tick(mc);
        assertFalse(fullbright.isEnabled());
        // Held through the screen closing: not a new press.
        mc.gui.setScreen(null);
        keys.tick(mc);
        assertFalse(fullbright.isEnabled());
    }
}
