/*
 * Opens the client's popups and its HUD editor through TempleNzClient and checks them on the
 * shared test client. Each popup is laid over an options screen and must hand control back to that
 * same screen when key 41 closes it. The HUD editor test finds a widget by scanning the HUD and
 * drags it. The suggestion test points Suggestions at a local server through a system property and
 * checks what arrives.
 */
package nz.telnevio.client.gui;

import static nz.telnevio.client.gui.SimpleScreenTest.click;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.standin.SuggestionServer;

class TempleScreenTest {

    @BeforeAll
    static void start() {
        TestClient.start();
    }

    @Test
    void opensEachPopupOverItsScreenAndClosesWithIt() {
        Minecraft mc = Minecraft.getInstance();
        Map<String, String> titles = Map.of("intro", "Help shape Temple", "suggestion", "Send a suggestion",
                "themes", "Theme", "library", "Config library", "publish", "Publish your config");
        for (var popup : titles.entrySet()) {
            // A new options screen is made each round, so assertSame below proves the popup
            // returned to the very screen it was opened over.
            Screen under = new TempleOptionsScreen(null, true);
            mc.gui.setScreen(under);
            TempleNzClient.openPopup(under, popup.getKey());
            // openPopup swaps the GUI's screen, so the popup is read back from the GUI.
            Screen host = mc.gui.screen();
            // The intro waits a moment before it shows its text.
            host.extractRenderState(new GuiGraphicsExtractor(host.width, host.height), -1, -1, 0);
            SimpleScreenTest.assertShows(host, popup.getValue());
            host.keyPressed(new KeyEvent(41, 0));
            // The library fades out before it closes.
            for (int i = 0; i < 100 && mc.gui.screen() != under; i++) {
                SimpleScreenTest.frame(host);
                SimpleScreenTest.sleep(20);
            }
            assertSame(under, mc.gui.screen(), popup.getKey());
        }
        mc.gui.setScreen(null);
    }

    @Test
    void theHudEditorMovesAWidget() {
        Minecraft mc = Minecraft.getInstance();
        TempleNzClient.openHudEditor(null);
        TempleScreen editor = (TempleScreen) mc.gui.screen();
        assertTrue(editor.isEditingHud());
        hud(editor);
        int[] at = null;
        String id = null;
        // The first point found is a widget's top-left, left of the editor's centred bar.
        for (int y = 2; y < editor.height && id == null; y += 4) {
            for (int x = 2; x < editor.width && id == null; x += 4) {
                id = TempleNzClient.hud().widgetAt(x, y);
                at = new int[] {x, y};
            }
        }
        assertNotNull(id, "a HUD widget is drawn");
        editor.mouseClicked(click(at[0], at[1]), false);
        // Drags by 30,30 and releases at the same spot. The widget should follow, so the moved
        // point hits it again.
        editor.mouseDragged(click(at[0] + 30, at[1] + 30), 30, 30);
        editor.mouseReleased(click(at[0] + 30, at[1] + 30));
        // The HUD is redrawn so the lookup below sees the widget where it was dropped.
        hud(editor);
        assertEquals(id, TempleNzClient.hud().widgetAt(at[0] + 30, at[1] + 30));
        editor.keyPressed(new KeyEvent(41, 0));
        assertFalse(editor.isEditingHud());
        mc.gui.setScreen(null);
    }

    @Test
    void aSuggestionTooShortIsRefusedAndAGoodOneSent() throws Exception {
        SuggestionServer server = SuggestionServer.start(0);
        // The property is cleared in finally, so no later test sends to this server.
        System.setProperty(Suggestions.ADDRESS_PROPERTY, server.url());
        try {
            // problem returns a message for text it refuses, and this short text must get one. The
            // same message is expected on screen after key 40 submits it.
            assertNotNull(Suggestions.problem("more mobs"));
            Minecraft mc = Minecraft.getInstance();
            TempleNzClient.openPopup(null, "suggestion");
            Screen popup = mc.gui.screen();
            // The popup eases in before its text shows.
            SimpleScreenTest.frame(popup);
            SimpleScreenTest.sleep(300);
            type(popup, "more mobs");
            popup.keyPressed(new KeyEvent(40, 0));
            SimpleScreenTest.assertShows(popup, Suggestions.problem("more mobs"));

            // The field keeps the refused text, so this typing is appended to it. The server must
            // receive the whole joined sentence.
            type(popup, " in the end, please: shulkers that drop more shells");
            popup.keyPressed(new KeyEvent(40, 0));
            // Waits up to about 2 s for the server to record the suggestion.
            for (int i = 0; i < 100 && server.received().isEmpty(); i++) SimpleScreenTest.sleep(20);
            assertEquals(List.of("more mobs in the end, please: shulkers that drop more shells"),
                    server.received().stream().map(SuggestionServer.Suggestion::text).toList());
            SimpleScreenTest.assertShows(popup, "Thanks for the idea");
            mc.gui.setScreen(null);
        } finally {
            System.clearProperty(Suggestions.ADDRESS_PROPERTY);
            server.stop();
        }
    }

    private static void hud(Screen screen) {
        // Draws every registered HUD element into a throwaway graphics with a new DeltaTracker.
        // The tests only need the layout this leaves behind for widgetAt.
        HudElementRegistry.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), new DeltaTracker());
    }

    private static void type(Screen screen, String text) {
        // Sends each code point as its own character event, so characters outside the basic plane
        // arrive whole.
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
    }
}
