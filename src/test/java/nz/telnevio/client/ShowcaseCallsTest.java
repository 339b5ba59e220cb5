/*
 * Exercises the static TempleNzClient calls used by the showcase: module lookup, event posting,
 * the listing and setting calls, the menu and popup calls, and the status reports. One client is
 * started for the whole class, a world is joined and one tick run, so every test sees the same
 * registered modules and the same shared state. After each test, close clears whatever screen the
 * test left open, so the next test starts with none.
 */
package nz.telnevio.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.gui.MapScreen;
import nz.telnevio.client.gui.TempleScreen;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.client.render.Theme;
import nz.telnevio.event.ChatSendEvent;
import nz.telnevio.event.EventBus;
import nz.telnevio.standin.HostExample;

class ShowcaseCallsTest {
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        HostExample.joinWorld(mc);
        HostExample.tick(mc);
    }

    @AfterEach
    void close() {
        mc.gui.setScreen(null);
    }

    @Test
    void moduleFindsTheRegisteredModuleAndPostReachesTheBus() {
        // The lookup by name and the lookup by class must return the very same registered
        // instance.
        assertSame(TempleNzClient.modules().byName("Zoom"), TempleNzClient.module(Zoom.class));
        // Nothing listens for ChatSendEvent yet, so listening turns true below only because of
        // this test's subscription.
        assertFalse(TempleNzClient.listening(ChatSendEvent.class));
        List<String> said = new ArrayList<>();
        // The test itself is the subscription's owner, and the handler records the line of each
        // posted event.
        var listener = new EventBus.Subscription<>(this, ChatSendEvent.class, e -> said.add(e.line()));
        TempleNzClient.modules().bus().subscribe(listener);
        try {
            assertTrue(TempleNzClient.listening(ChatSendEvent.class));
            ChatSendEvent event = new ChatSendEvent("hello", false);
            // post hands back the event it was given, and the listener has already run by the time
            // it returns, so said holds the line on the next check.
            assertSame(event, TempleNzClient.post(event));
            assertEquals(List.of("hello"), said);
        } finally {
            // Unsubscribing in finally keeps this listener off the shared bus for the other tests,
            // even when an assertion fails.
            TempleNzClient.modules().bus().unsubscribe(listener);
        }
    }

    @Test
    void theListingCallsNameTheRegisteredModulesAndOptions() {
        // The category is named by its enum constant, "RENDER", not by its display name.
        assertTrue(TempleNzClient.showcaseCategory("RENDER").contains("Zoom"));
        assertFalse(TempleNzClient.showcaseCategory("RENDER").contains("Fly"));
        List<String> features = TempleNzClient.showcaseModules();
        assertTrue(features.contains("Fly"));
        // HUD is registered, since it has the Style options checked below, yet it is left out of
        // the feature list, and so is every cosmetic name.
        assertFalse(features.contains("HUD"));
        assertTrue(TempleNzClient.cosmeticNames().stream().noneMatch(features::contains));
        // Options come back in their listed order, and an unknown module gives an empty list
        // rather than an error.
        assertEquals(List.of("Glass", "Dark"), TempleNzClient.showcaseOptions("HUD", "Style"));
        assertEquals(List.of(), TempleNzClient.showcaseOptions("No such module", "Style"));
    }

    @Test
    void theSettingCallsChangeTheModules() {
        // showcaseBind reports true only when the named module exists.
        assertTrue(TempleNzClient.showcaseBind("Zoom", 90));
        assertEquals(90, TempleNzClient.module(Zoom.class).keybind().get());
        assertFalse(TempleNzClient.showcaseBind("No such module", 90));

        TempleNzClient.showcaseTheme(1);
        // Column 1 of theme row 1 is a hex colour without alpha, and the primary colour is that
        // value with its top byte forced to FF.
        assertEquals(0xFF000000 | Integer.parseInt(HudModule.THEMES[1][1], 16), Theme.primary());

        // The world map's "Open" action opens the map on the next game-loop pass.
        assertTrue(TempleNzClient.showcasePress("Map", "Open"));
        HostExample.tick(mc);
        assertInstanceOf(MapScreen.class, mc.gui.screen());
        assertFalse(TempleNzClient.showcasePress("Map", "No such action"));
    }

    @Test
    void theScreenCallsOpenAndDriveTheMenu() {
        // With no menu open the call has nothing to drive and returns false. Opening the themes
        // popup puts a TempleScreen up, and after that the same call succeeds.
        assertFalse(TempleNzClient.showcaseMenu("hud", ""));
        assertTrue(TempleNzClient.showcasePopup("themes"));
        TempleScreen menu = (TempleScreen) mc.gui.screen();
        assertTrue(TempleNzClient.showcaseMenu("hud", ""));
        assertTrue(menu.isEditingHud());
    }

    @Test
    void theStatusCallsReportOnTheRunningClient() {
        assertTrue(TempleNzClient.titleSceneAvailable());
        assertEquals("java", TempleNzClient.nativeCryptoStatus());
        assertEquals(List.of(), TempleNzClient.shaderProblems());
        String sounds = TempleNzClient.showcaseUiSounds();
        for (String id : List.of("tap", "soft", "hover", "tick", "on", "off", "open", "close", "pluck"))
            assertTrue(sounds.contains(id + " loaded"), sounds);
        // The default hit sound state: no custom file, no load error and nothing playing.
        assertEquals("custom=none error=null output=idle", TempleNzClient.showcaseHitSound());
        assertEquals("mp_localhost", TempleNzClient.showcaseServerKey());
        assertEquals(List.of(), TempleNzClient.showcaseErrors());

        List<String> shown = new ArrayList<>();
        // The redirect captures each notification's title and detail, so the toast's text can be
        // checked without drawing a frame.
        TempleNzClient.notifications().setRedirect((title, detail, kind) -> shown.add(title + ": " + detail));
        assertTrue(TempleNzClient.showcaseToast("Hello", "from the showcase"));
        assertEquals(List.of("Hello: from the showcase"), shown);
    }
}
