package nz.telnevio.client.render;

import net.minecraft.client.Minecraft;

/**
 * UI size compensation: {@code 2 / guiScale}, times the window's fit to a 1920x1080
 * reference clamped to 0.45..2.5.
 */
public final class UiScale {

    /** The GUI scale at which the GUI-scale part of {@link #factor()} is 1. */
    public static final float REFERENCE = 2F;

    /** The reference window size. */
    private static final float REFERENCE_W = 1920, REFERENCE_H = 1080;

    private UiScale() {
    }

    /** The compensation factor; 1 without a window or with a non-positive GUI scale. */
    public static float factor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return 1F;
        double guiScale = mc.getWindow().getGuiScale();
        if (guiScale <= 0) return 1F;
        // Uses the smaller ratio, so the tighter dimension decides the fit.
        float fit = Math.min(mc.getWindow().getWidth() / REFERENCE_W, mc.getWindow().getHeight() / REFERENCE_H);
        // GUI scale 2 at 1920x1080 gives 1. GUI scale 4 at 3840x2160 gives 0.5 * 2 = 1.
        return (float) (REFERENCE / guiScale) * Math.max(0.45F, Math.min(2.5F, fit));
    }
}
