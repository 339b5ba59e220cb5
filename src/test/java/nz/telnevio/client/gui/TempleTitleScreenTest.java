/*
 * Works the custom title screen from end to end: the menu rows, the server panel, the world panel
 * and the corner scene button. Clicks are placed either by recomputing the menu layout in menu, or
 * by showcase ids and by child widget indices on the screens the title hands off to. After each
 * hand-off the test checks that the title screen comes back. Server and world changes are also
 * checked on disk, in servers.json and in the saves folder of the game directory.
 */
package nz.telnevio.client.gui;

import static nz.telnevio.client.gui.SimpleScreenTest.click;
import static nz.telnevio.client.gui.SimpleScreenTest.settle;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.UiScale;

class TempleTitleScreenTest {

    @BeforeAll
    static void start() {
        TestClient.start();
    }

    /** Opens the title screen as the title swap mixin hands it to the host's setScreen. */
    private static TempleTitleScreen open() {
        // The title only stands in for the host's when MenuModule says so, so the test fails early
        // if that is off.
        assertTrue(MenuModule.templeTitle());
        TempleTitleScreen title = new TempleTitleScreen();
        Minecraft.getInstance().gui.setScreen(title);
        settle(title);
        return title;
    }

    @Test
    void theServerPanelAddsEditsPingsJoinsAndDeletesAServer() {
        Minecraft mc = Minecraft.getInstance();
        TempleTitleScreen title = open();
        SimpleScreenTest.assertShows(title, "Temple.nz", "Singleplayer", "Multiplayer", "Options");
        // Row 1 is the multiplayer entry. With the warning not yet skipped, it opens SafetyScreen
        // instead of the panel.
        menu(title, 1);
        assertInstanceOf(SafetyScreen.class, mc.gui.screen(), "the warning comes first");
        // Skipping the warning and putting the title back lets the same click open the server
        // panel.
        mc.options.skipMultiplayerWarning = true;
        mc.gui.setScreen(title);
        menu(title, 1);
        settle(title);
        SimpleScreenTest.assertShows(title, "No servers yet. Add one to get started.");

        // showcase presses a control by its id, here the add button, which opens the host's
        // ManageServerScreen.
        title.showcase("button:Add server");
        ManageServerScreen add = (ManageServerScreen) mc.gui.screen();
        // Children 0 and 1 are the name and address fields, and child 2 is the button that saves
        // and returns to the title.
        type(add, 0, "Home");
        type(add, 1, "play.example.test");
        press(add, 2);
        assertSame(title, mc.gui.screen());
        settle(title);
        SimpleScreenTest.assertShows(title, "1 server", "Home", "Pinging…");

        // Key 81 selects the first row, so Edit has a server to act on.
        title.keyPressed(new KeyEvent(81, 0));
        SimpleScreenTest.frame(title);
        title.showcase("button:Edit");
        ManageServerScreen edit = (ManageServerScreen) mc.gui.screen();
        // The text is appended to the existing name, giving Home base.
        type(edit, 0, " base");
        press(edit, 2);
        settle(title);
        SimpleScreenTest.assertShows(title, "Home base");
        assertTrue(read("servers.json").contains("Home base"));

        // A double click on the row, named by its address, joins that server. Closing the connect
        // screen must return to the title.
        title.showcase("dblrow:play.example.test");
        ConnectScreen connect = (ConnectScreen) mc.gui.screen();
        assertEquals("play.example.test", connect.server.ip);
        connect.onClose();
        assertSame(title, mc.gui.screen());

        // Key 76 asks to delete the selected server, and child 0 of the confirm screen accepts.
        title.keyPressed(new KeyEvent(76, 0));
        press(mc.gui.screen(), 0);
        settle(title);
        SimpleScreenTest.assertShows(title, "0 servers");
        assertFalse(read("servers.json").contains("Home"));
        mc.gui.setScreen(null);
    }

    @Test
    void theWorldPanelListsAndDeletesWorldsAndEscapeClosesOnlyThePanel() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path saves = FabricLoader.getInstance().getGameDir().resolve("saves");
        // Alpha has no level.dat and Beta has one, and both are expected in the list.
        Files.createDirectories(saves.resolve("Alpha"));
        Files.writeString(Files.createDirectories(saves.resolve("Beta")).resolve("level.dat"), "x");
        TempleTitleScreen title = open();
        menu(title, 0);
        settle(title);
        SimpleScreenTest.assertShows(title, "Singleplayer", "2 worlds", "Alpha", "Beta");

        // Selects the first world and asks to delete it. Child 1 of the confirm screen cancels and
        // returns to the title.
        title.keyPressed(new KeyEvent(81, 0));
        title.keyPressed(new KeyEvent(76, 0));
        press(mc.gui.screen(), 1);
        assertSame(title, mc.gui.screen());
        // Key 76 again must still find a selection and open the confirm screen, and child 0 then
        // deletes.
        title.keyPressed(new KeyEvent(76, 0));
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen(), "the selection outlives a cancelled delete");
        press(mc.gui.screen(), 0);
        settle(title);
        SimpleScreenTest.assertShows(title, "1 world");
        // Files.list is closed by try-with-resources, and exactly one folder must be left in
        // saves.
        try (var left = Files.list(saves)) {
            assertEquals(1, left.count());
        }

        // Choosing the open panel again closes it; escape closes a panel, never the title screen.
        menu(title, 0);
        settle(title);
        assertFalse(SimpleScreenTest.frame(title).contains("1 world"));
        menu(title, 0);
        title.keyPressed(new KeyEvent(41, 0));
        settle(title);
        assertFalse(SimpleScreenTest.frame(title).contains("1 world"));
        title.keyPressed(new KeyEvent(41, 0));
        assertSame(title, mc.gui.screen());

        menu(title, 4);
        // Row 4 opens the options screen with the title as its parent.
        assertSame(title, ((OptionsScreen) mc.gui.screen()).getLastScreen());
        mc.gui.setScreen(null);
    }

    @Test
    void theCornerButtonFadesTheScreenAndMovesTheSceneOn() {
        TempleTitleScreen title = open();
        String scene = MenuModule.theme();
        title.showcase("button:scene");
        // After 100 ms the fade has begun: some fill must have a nonzero alpha and exactly the RGB
        // checked below.
        SimpleScreenTest.sleep(100);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(title.width, title.height);
        title.extractRenderState(graphics, -1, -1, 0);
        assertTrue(graphics.fills.stream().anyMatch(f -> f.color() >>> 24 > 0 && (f.color() & 0xFFFFFF) == 0x05060A));
        // settle lets the fade finish, after which the theme must have changed.
        settle(title);
        assertNotEquals(scene, MenuModule.theme());
        MenuModule.swapScene();
        Minecraft.getInstance().gui.setScreen(null);
    }

    private static String read(String name) {
        try {
            return Files.readString(FabricLoader.getInstance().getGameDir().resolve(name));
        } catch (java.io.IOException e) {
            // IO failures become assertion errors, so the test fails with the cause instead of
            // declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Clicks row {@code i} of the title menu where the screen lays it out. */
    private static void menu(TempleTitleScreen title, int i) {
        // Mirrors the screen's layout. s is the UI factor times 1.08, and the rows sit 34 apart
        // below a top that is at least 118 and otherwise centres six 30-unit rows, lifted 20. For
        // example, with s = 2 and height 480: 480 / 2 / 2 = 120, minus 90 and 20 gives 10, so top
        // is 118. Row 1 is then clicked at x 160 and y (118 + 34 + 15) * 2 = 334.
        float s = UiScale.factor() * 1.08F;
        float top = Math.max(118F, title.height / s / 2F - 6 * 30F / 2F - 20F);
        title.mouseClicked(click(80 * s, (top + i * 34 + 15) * s), false);
    }

    private static void type(Screen screen, int widget, String text) {
        // The field is clicked first so it takes focus before the characters are sent.
        press(screen, widget);
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
    }

    private static void press(Screen screen, int widget) {
        // Children are addressed by position, so reordering the screen's widgets changes which one
        // is pressed. The click lands 2 px inside the widget's top-left corner.
        AbstractWidget w = (AbstractWidget) screen.children().get(widget);
        screen.mouseClicked(click(w.getX() + 2, w.getY() + 2), false);
    }
}
