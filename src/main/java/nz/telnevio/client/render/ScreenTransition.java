package nz.telnevio.client.render;

import net.minecraft.client.gui.screens.Screen;

/**
 * Tracks when the current screen changed and eases a transition progress from
 * that moment.
 */
public final class ScreenTransition {
    private static Screen current;
    private static long started;

    private ScreenTransition() {
    }

    /** Advances the effect with the current screen: eases from 0 to 1 over {@code durationMs}. */
    public static float progress(Screen current, float durationMs) {
        if (current != ScreenTransition.current) {
            ScreenTransition.current = current;
            started = System.nanoTime();
        }
        if (durationMs <= 0f) {
            return 1f;
        }
        float t = (float) ((System.nanoTime() - started) / 1_000_000.0 / durationMs);
        if (t >= 1f) {
            return 1f;
        }
        t = Math.max(0f, t);
        // Ease out cubic: moves quickly and settles.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
