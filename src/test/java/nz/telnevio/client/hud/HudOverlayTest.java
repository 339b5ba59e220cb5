/*
 * Checks the HUD overlay as drawn through Fabric's HUD layer, and its layout and notification
 * stack on their own. The overlay tests join a world, draw a frame with every registered HUD
 * element, then read the texts or ask widgetAt what lies at a point. The layout and toast tests
 * build their objects directly, with a temporary config folder or a clock the test moves.
 */
package nz.telnevio.client.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

class HudOverlayTest {

    @Test
    void drawsItsWidgetsThroughTheHudLayer() {
        Minecraft mc = TestClient.start();
        HostExample.joinWorld(mc);
        HostExample.tick(mc);
        List<String> texts = frame(mc).texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
        // The watermark, the module list with the modules on at start, and the coordinates.
        assertTrue(texts.containsAll(List.of("Temple", ".nz", "Privacy")), texts.toString());
        // Only the start of the coordinates text is checked: the player's block position.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("0, 64, 0")), texts.toString());
    }

    @Test
    void aDraggedWidgetPinsToItsCornerAndAResetFreesIt() {
        Minecraft mc = TestClient.start();
        HostExample.joinWorld(mc);
        HudOverlay hud = TempleNzClient.hud();
        frame(mc);
        // 15,9 lies on the watermark in its default place.
        String watermark = hud.widgetAt(15, 9);
        assertNotNull(watermark);
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        hud.press(15, 9);
        // Dragged to the window's far corner, the widget is kept on screen and pinned to that
        // corner, so w-2,h-2 finds it.
        hud.drag(w, h);
        hud.release();
        frame(mc);
        assertEquals(watermark, hud.widgetAt(w - 2, h - 2));

        // Pinned to the bottom-right corner, it follows that corner when the window grows.
        mc.getWindow().setSize(1280, 720, 2);
        try {
            frame(mc);
            assertEquals(watermark, hud.widgetAt(638, 358));
            hud.resetLayout();
            frame(mc);
            assertEquals(watermark, hud.widgetAt(15, 9));
        } finally {
            mc.getWindow().setSize(854, 480, 2);
        }
    }

    @Test
    void scrollingScalesWithinBoundsAndAFreeWidgetStepsOffAnother(@TempDir Path dir) {
        HudLayout layout = new HudLayout();
        layout.setConfig(new ConfigManager(dir, new ModuleManager(new EventBus()), () -> 0L));
        layout.begin(1f);
        // a covers x 10 to 60 and y 100 to 120 on a 400x300 screen, and 20,110 lies inside it.
        layout.place("a", 10, 100, 50, 20, 400, 300);
        // Thirty steps each way are enough to reach the bounds, so size stops at 2.5 going up and
        // at 0.5 going down. A scroll at 300,10, over no widget, returns false.
        for (int i = 0; i < 30; i++) layout.scroll(20, 110, 1);
        assertEquals(2.5f, layout.size("a"));
        for (int i = 0; i < 30; i++) layout.scroll(20, 110, -1);
        assertEquals(0.5f, layout.size("a"));
        assertFalse(layout.scroll(300, 10, 1));

        // Dropped half over "a": the cheapest way out on screen is below it, 5 apart.
        assertArrayEquals(new float[] {20, 125}, layout.place("b", 20, 105, 50, 20, 400, 300));
    }

    @Test
    void theStackKeepsFourToastsAndEachLeavesAfterItsLife() {
        long[] now = {0};
        // now is an array so the lambda can read a clock the test moves. The second supplier says
        // whether notifications are turned on.
        Notifications notifications = new Notifications(() -> now[0], () -> true);
        for (int i = 0; i < 5; i++) notifications.info("Toast " + i, "");
        // Two springs a toast, newest first: only the oldest is sliding out.
        assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 0.0), appearing(notifications.springs()));

        // By 4500 the four kept toasts have outlived their life and slide out. The new error is
        // the only target at 1.0, listed first.
        now[0] = 4500;
        notifications.error("Error", "");
        assertEquals(List.of(1.0, 0.0, 0.0, 0.0, 0.0, 0.0), appearing(notifications.springs()));

        // With notifications turned off only errors get through.
        Notifications off = new Notifications(() -> 0L, () -> false);
        off.info("Info", "");
        off.error("Error", "");
        assertEquals(List.of(1.0), appearing(off.springs()));
    }

    private static List<Double> appearing(List<Spring> springs) {
        // Takes the first spring of each pair, at indices 0, 2, 4 and so on, and reports its
        // target: 1.0 for showing and 0.0 for leaving.
        return java.util.stream.IntStream.range(0, springs.size() / 2).mapToObj(i -> springs.get(i * 2).target).toList();
    }

    private static GuiGraphicsExtractor frame(Minecraft mc) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        HudElementRegistry.extractRenderState(g, mc.getDeltaTracker());
        return g;
    }
}
