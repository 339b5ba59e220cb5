/*
 * Tests the popups opened through TempleNzClient.openPopup: the theme popup lists every HudModule
 * theme and applies the one clicked, and the library popup loads a published config that can then
 * be undone. It also checks when SuggestionReminder shows the intro. Clicks go through click,
 * which waits through settled frames until the label is drawn, because popups ease in and some
 * wait on a server answer. The library test runs a local ConfigServer and sets the showcase
 * properties, clearing them in finally.
 */
package nz.telnevio.client.gui;

import static nz.telnevio.client.gui.SimpleScreenTest.settle;
import static nz.telnevio.client.gui.SimpleScreenTest.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.standin.ConfigServer;

class PopupsTest {
    private static HudModule hud;

    @BeforeAll
    static void start() {
        TestClient.start();
        hud = TempleNzClient.modules().get(HudModule.class);
    }

    @Test
    void theThemePopupListsTheSlotsAndAppliesTheOnePicked() {
        Minecraft mc = Minecraft.getInstance();
        TempleNzClient.openPopup(null, "themes");
        Screen host = mc.gui.screen();
        // The first column of each theme row is its name, and every name must be drawn once the
        // popup has settled.
        assertTrue(texts(settle(host)).containsAll(java.util.Arrays.stream(HudModule.THEMES).map(t -> t[0]).toList()));
        click(host, HudModule.THEMES[2][0]);
        assertEquals(2, hud.currentTheme());
        click(host, "Done");
        settle(host);
        // Done closes both the popup and the host screen that was opened for it, leaving no
        // screen.
        assertNull(mc.gui.screen(), "the popup's own host closes with it");
    }

    @Test
    void aConfigLoadedFromTheLibraryCanBeUndone() throws Exception {
        ConfigServer server = ConfigServer.start(0);
        System.setProperty("temple.showcase", "true");
        System.setProperty("temple.showcase.configs", server.url());
        try {
            hud.applyTheme(1);
            // The export is taken while theme 1 is applied, and theme 4 is applied afterwards, so
            // loading the config makes a visible change back to 1.
            String gold = new ConfigManager(Files.createTempDirectory("exported"), TempleNzClient.modules(), System::currentTimeMillis).exportCode();
            String code = ConfigLibrary.publish("Gold look", "", gold, 1).get().value();
            hud.applyTheme(4);

            Minecraft mc = Minecraft.getInstance();
            TempleNzClient.openPopup(null, "library");
            TempleScreen host = (TempleScreen) mc.gui.screen();
            settle(host);
            // showcase with "open" opens the published entry by its code, without browsing to it.
            host.showcase("open", code);
            settle(host);
            click(host, "Load");
            // The load applies when the library's answer arrives.
            for (int i = 0; i < 6 && hud.currentTheme() != 1; i++) settle(host);
            assertEquals(1, hud.currentTheme());
            click(host, "Undo");
            assertEquals(4, hud.currentTheme());
            mc.gui.setScreen(null);
        } finally {
            System.clearProperty("temple.showcase");
            System.clearProperty("temple.showcase.configs");
            server.stop();
        }
    }

    @Test
    void theIntroShowsOnTheFirstMenuOpenAndAgainAfterSevenDays() throws Exception {
        // One mutable clock is shared by the ConfigManager and the reminder, so the test can move
        // time forward.
        long[] now = {1_000};
        ConfigManager config = new ConfigManager(Files.createTempDirectory("reminder"), TempleNzClient.modules(), () -> now[0]);
        SuggestionReminder reminder = new SuggestionReminder(config, () -> now[0]);
        assertTrue(reminder.menuOpened());
        // Six days later the intro stays hidden; after one more day, seven in all, it shows again.
        now[0] += 6 * 86_400_000L;
        assertFalse(reminder.menuOpened());
        now[0] += 86_400_000L;
        assertTrue(reminder.menuOpened());
    }

    /** Clicks on the label where the last frame drew it, once the popup has eased in and the answer it waits on has come. */
    private static void click(Screen screen, String label) {
        GuiGraphicsExtractor.Text text = null;
        // Tries up to six settled frames for the label, then sends a press and a release 2 px
        // inside it.
        for (int i = 0; i < 6 && text == null; i++)
            text = settle(screen).texts.stream().filter(t -> t.text().equals(label)).findFirst().orElse(null);
        assertNotNull(text, label + " is not drawn");
        MouseButtonEvent click = SimpleScreenTest.click(text.x() + 2, text.y() + 2);
        screen.mouseClicked(click, false);
        screen.mouseReleased(click);
    }
}
