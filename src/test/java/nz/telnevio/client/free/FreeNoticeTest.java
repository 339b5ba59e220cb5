/*
 * Checks that the Temple.nz Free notice started by FreeNotice.showOnce is drawn by only one path
 * in each frame. It is drawn over an open screen through that screen's after-extract listeners, or
 * on the HUD when no screen is open. notices builds a frame the way the host does and counts the
 * drawn title, and the count must be above zero and the same both ways.
 */
package nz.telnevio.client.free;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

import nz.telnevio.client.TestClient;

class FreeNoticeTest {

    @Test
    void theNoticeIsDrawnOnceAFrameOverAScreenOrElseOnTheHud() throws Exception {
        Minecraft mc = TestClient.start();
        // As the gate screen starts it when it is left with access.
        FreeNotice.showOnce();
        Thread.sleep(300);
        Screen screen = new PauseScreen();
        mc.gui.setScreen(screen);
        int overScreen = notices(mc, screen);
        assertTrue(overScreen > 0);
        mc.gui.setScreen(null);
        // Equal counts with and without the screen show that the HUD does not draw the notice a
        // second time under a screen.
        assertEquals(overScreen, notices(mc, null));
    }

    /** A frame as the host draws it: HUD layers, then the open screen and its after-extract listeners. */
    private static int notices(Minecraft mc, Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        HudElementRegistry.extractRenderState(graphics, mc.getDeltaTracker());
        if (screen != null) {
            screen.extractRenderState(graphics, 0, 0, 0);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, 0, 0, 0);
        }
        // frequency counts exact matches of the title among every text drawn in the frame.
        return Collections.frequency(graphics.texts.stream().map(GuiGraphicsExtractor.Text::text).toList(), "Temple.nz Free");
    }
}
