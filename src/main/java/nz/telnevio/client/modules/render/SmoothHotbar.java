package nz.telnevio.client.modules.render;

import nz.telnevio.module.Category;
import nz.telnevio.setting.NumberSetting;

/** Glides the hotbar selection box to the new slot instead of jumping it. */
public final class SmoothHotbar extends nz.telnevio.module.Module {

    private static volatile SmoothHotbar instance;

    private final NumberSetting speed = add(new NumberSetting("Glide speed", 18.0, 4.0, 40.0, 1.0, "")
            .describe("How fast the selection moves. Higher is faster."));

    private float shown = Float.NaN;
    private long last;

    public SmoothHotbar() {
        super("Smooth Hotbar", Category.RENDER,
                "The hotbar selection slides to the new slot instead of jumping.");
        instance = this;
    }

    /** The live instance, or null when the module is off. */
    public static SmoothHotbar active() {
        SmoothHotbar bar = instance;
        return bar != null && bar.isEnabled() ? bar : null;
    }

    /** Where the selection box should be drawn this frame, easing toward the
     *  target. Exponential ease, so it never overshoots. */
    public float x(int target) {
        long now = System.nanoTime();
        float dt = last == 0L ? 0f : Math.min(0.1f, (now - last) / 1_000_000_000f);
        last = now;
        if (Float.isNaN(shown) || dt == 0f) {
            shown = target;
        }
        float rate = 1f - (float) Math.exp(-speed.getFloat() * dt);
        shown += (target - shown) * rate;
        if (Math.abs(target - shown) < 0.02f) {
            shown = target;
        }
        return shown;
    }
}
