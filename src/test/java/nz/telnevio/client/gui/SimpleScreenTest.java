/*
 * Drives SimpleScreen, the module menu, through real input and reads back what it draws. Each
 * frame is drawn into a fresh GuiGraphicsExtractor, whose recorded texts are what the assertions
 * match, and clicks are aimed at a label's recorded position. The animations run on wall-clock
 * time, so settle and assertShows sleep between frames and run the client's queued tasks. The
 * helpers are package-visible and are reused by the other screen tests in this package.
 */
package nz.telnevio.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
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
        /**
         * Field initialisers run after the Module constructor and before the body below, so these
         * two are added ahead of the others. The key presses in the first test rely on the mode
         * coming straight after the keybind.
         */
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
        settle(screen);
        // These are values drawn by the widgets, not the settings' names. One example is the
        // number formatted with its suffix, 4 shown as 4.0 blocks.
        assertShows(screen, "Shape", "Round", "4.0 blocks", "hello there", "Default", "1 selected", "Press me", "sodium", "None");

        // Tab to the grid, Tab to the settings ("Active"), down past the keybind to the mode.
        for (int key : new int[] {43, 43, 81, 81}) {
            screen.keyPressed(new KeyEvent(key, 0));
            frame(screen);
        }
        // Key 79 steps the focused mode on one choice, from Round to Square.
        screen.keyPressed(new KeyEvent(79, 0));
        assertEquals("Square", module.mode.get());
        // One more key 81 moves focus down to the number, and the same key 79 then raises it by
        // its 0.5 step, from 4 to 4.5.
        screen.keyPressed(new KeyEvent(81, 0));
        frame(screen);
        screen.keyPressed(new KeyEvent(79, 0));
        assertEquals(4.5, module.range.get());
        mc.gui.setScreen(null);
    }

    @Test
    void aLeftClickTogglesACardAndTheModuleBindRefusesTheMenuKey() {
        Minecraft mc = TestClient.start();
        // A fresh manager on its own bus, so the card click toggles a module that no other test
        // sees.
        ModuleManager modules = new ModuleManager(new EventBus());
        Every module = modules.register(new Every());
        SimpleScreen screen = new SimpleScreen(modules, TempleNzClient.ui(), null, () -> 0.65);
        mc.gui.setScreen(screen);
        // The category is clicked first so its cards are drawn. Each click is aimed from the frame
        // that settle returns, because the layout moves while it eases in.
        screen.mouseClicked(click(settle(screen), Category.CLIENT.displayName()), false);
        screen.mouseClicked(click(settle(screen), "Every"), false);
        assertTrue(module.isEnabled());

        screen.select(module);
        // The module's bind ("None") is drawn first; the settings below it are not module binds.
        screen.mouseClicked(click(settle(screen), "None"), false);
        // 229 is the key that opens the menu. Pressed while the bind is listening, it is refused
        // and the bind stays at -1.
        screen.keyPressed(new KeyEvent(229, 0));
        assertEquals(-1, module.keybind().get());
        mc.gui.setScreen(null);
    }

    /**
     * Finds the first drawn text equal to label and clicks 2 px right and down of its position, so
     * the point falls on the label. It throws NoSuchElementException when the label was not drawn
     * in that frame.
     */
    private static MouseButtonEvent click(GuiGraphicsExtractor graphics, String label) {
        GuiGraphicsExtractor.Text text = graphics.texts.stream()
                .filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        return click(text.x() + 2, text.y() + 2);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it, so the test thread still sees
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    static List<String> frame(Screen screen) {
        return texts(draw(screen));
    }

    private static GuiGraphicsExtractor draw(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        // The mouse at -1,-1 lies outside the screen, so no widget is under it, and the partial
        // tick is 0.
        screen.extractRenderState(graphics, -1, -1, 0);
        return graphics;
    }

    static List<String> texts(GuiGraphicsExtractor graphics) {
        return graphics.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    /** Draws frames for a while, running queued tasks between them, as the screen eases in or out; returns the last. */
    static GuiGraphicsExtractor settle(Screen screen) {
        // Twelve rounds with 60 ms sleeps give the animations about 0.7 s. Tasks run before each
        // draw, so work queued by the previous frame is reflected in the next one.
        GuiGraphicsExtractor graphics = null;
        for (int i = 0; i < 12; i++) {
            Minecraft.getInstance().runTasks();
            graphics = draw(screen);
            sleep(60);
        }
        return graphics;
    }

    /** Asserts that the screen draws all the texts within four seconds, running queued tasks between frames. */
    static void assertShows(Screen screen, String... texts) {
        List<String> drawn = frame(screen);
        // Stops as soon as every text is present. The final assertion prints the last frame's
        // texts when one never appears.
        for (int i = 0; i < 200 && !drawn.containsAll(List.of(texts)); i++) {
            sleep(20);
            Minecraft.getInstance().runTasks();
            drawn = frame(screen);
        }
        assertTrue(drawn.containsAll(List.of(texts)), drawn.toString());
    }

    static MouseButtonEvent click(double x, double y) {
        // Every click in these tests uses this button value with no modifiers.
        return new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
    }
}
