package nz.telnevio.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NamespaceListSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.TextSetting;

class SimpleScreenTest {

    /** A module with one setting of every kind, the mode and the number first. */
    static final class Every extends Module {
        final ModeSetting mode = add(new ModeSetting("Shape", List.of("Round", "Square", "Star"), "Round"));
        final NumberSetting range = add(new NumberSetting("Range", 4, 0, 10, 0.5, " blocks"));

        Every() {
            super("Every", Category.CLIENT, "One setting of each kind.");
            add(new BoolSetting("Flag", true));
            add(new ColorSetting("Tint", 0xFF336699));
            add(new TextSetting("Label", "hello there", 32, ""));
            add(new FileSetting("Picture", List.of("png")));
            add(new EntitySelection("Mobs", List.of("minecraft:cow")));
            add(new ActionSetting("Reset all", "Press me", () -> { }));
            add(new NamespaceListSetting("Mods", List.of("sodium")));
        }
    }

    @Test
    void showsEveryWidgetKindAndArrowKeysNudgeANumberAndCycleAMode() {
        TestClient.start();
        Minecraft mc = Minecraft.getInstance();
        Every module = new Every();
        SimpleScreen screen = new SimpleScreen(TempleNzClient.modules(), TempleNzClient.ui(), null, () -> 0.65);
        mc.gui.setScreen(screen);
        screen.select(module);
        // The menu fades up and the settings slide in over the first frames.
        frame(screen);
        sleep(400);
        frame(screen);
        sleep(100);
        List<String> drawn = frame(screen);
        for (String text : List.of("Shape", "Round", "4.0 blocks", "hello there", "Default", "1 selected",
                "Press me", "sodium", "None")) {
            assertTrue(drawn.contains(text), text + " in " + drawn);
        }

        // Tab to the grid, Tab to the settings ("Active"), down past the keybind to the mode.
        for (int key : new int[] {43, 43, 81, 81}) {
            screen.keyPressed(new KeyEvent(key, 0));
            frame(screen);
        }
        screen.keyPressed(new KeyEvent(79, 0));
        assertEquals("Square", module.mode.get());
        screen.keyPressed(new KeyEvent(81, 0));
        frame(screen);
        screen.keyPressed(new KeyEvent(79, 0));
        assertEquals(4.5, module.range.get());
        mc.gui.setScreen(null);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<String> frame(net.minecraft.client.gui.screens.Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0);
        return graphics.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    /** Whether the screen draws the text within two seconds, running queued tasks between frames. */
    static boolean shows(net.minecraft.client.gui.screens.Screen screen, String text) {
        for (int i = 0; i < 100; i++) {
            net.minecraft.client.Minecraft.getInstance().runTasks();
            if (frame(screen).contains(text)) return true;
            sleep(20);
        }
        return false;
    }
}
