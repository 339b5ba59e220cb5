/*
 * Checks that ScreenTransition.progress eases each new screen from near 0 up to 1 over the given
 * time, and that a screen keeps its start across calls. It also checks that a zero time gives 1 at
 * once. The test sleeps real time, so its bounds are loose.
 */
package nz.telnevio.client.render;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.modules.client.MenuModule;

class ScreenTransitionTest {

    @Test
    void eachNewScreenEasesInOverTheTransitionTime() throws Exception {
        TestClient.start();
        // What ScreenTransitionMixin asks for each frame of a screen outside a world.
        assertTrue(MenuModule.transitions());
        float millis = MenuModule.transitionMillis();
        Screen first = new PauseScreen();
        // A fresh screen starts its clock on this first call, so progress begins near zero; 0.2
        // leaves room for a slow call.
        assertTrue(ScreenTransition.progress(first, millis) < 0.2F);
        // Sleeping 30 ms past the full time makes sure the next call on the same screen reads
        // exactly 1.
        Thread.sleep((long) millis + 30);
        assertEquals(1.0F, ScreenTransition.progress(first, millis), "the same screen keeps its start");
        // A different instance, even of the same class, counts as a new screen and starts from
        // near zero again.
        Screen next = new PauseScreen();
        float started = ScreenTransition.progress(next, millis);
        assertTrue(started < 0.2F);
        Thread.sleep(60);
        assertTrue(ScreenTransition.progress(next, millis) > started);
        // With zero millis there is nothing to ease, so even a brand-new screen reads 1.
        assertEquals(1.0F, ScreenTransition.progress(new PauseScreen(), 0F), "no time, no transition");
    }
}
