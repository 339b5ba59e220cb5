package nz.telnevio.client.modules.render;

import net.minecraft.client.Minecraft;

import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Zooms the view. Pressing the key zooms to the configured level, and the
 * scroll wheel zooms further while zoomed. The effect is a field of view divided
 * by the current zoom, so the world is rendered to the same pixel count and only
 * shown through a narrower window.
 *
 * <p>The mouse can be slowed by the current zoom too. Both the field of view and
 * the mouse follow one smoothed magnification, so zooming in and out is a
 * continuous motion rather than stepping between levels.</p>
 *
 * <p>Smoothing works in the log of the zoom, so it feels equally quick at 2x and
 * 2000x.</p>
 */
public final class Zoom extends nz.telnevio.module.Module {

    /** Upper bound for the zoom reachable with the scroll wheel. */
    private static final double MAX = 100_000;

    private final NumberSetting start;
    private final BoolSetting wheel;
    private final NumberSetting wheelStep;
    private final BoolSetting smooth;
    private final BoolSetting slowMouse;
    private final BoolSetting cinematic;
    private final BoolSetting keepZoom;

    /** The zoom the user has dialled in right now. Lives independently of the smoothing. */
    private double target = 1.0;

    /** The zoom actually applied this frame; chases {@link #target} when smoothing. */
    private double current = 1;
    private long lastNanos = System.nanoTime();

    private boolean previousSmooth;

    /** Last module instance, so rendering code that has no registry reference can read it. */
    private static volatile Zoom instance;

    public Zoom() {
        super("Zoom", Category.RENDER,
                "Zooms your view. Hold or tap the key, then scroll to zoom further.");
        start = add(new NumberSetting("Zoom", 4.0, 1.5, 50.0, 0.5, "x")
                .describe("Zoom level when you press the key."));
        wheel = add(new BoolSetting("Scroll to zoom", true)
                .describe("The mouse wheel adjusts zoom while zoomed, with no limit."));
        wheelStep = add(new NumberSetting("Scroll speed", 25.0, 5.0, 100.0, 5.0, "%")
                .describe("Zoom change per scroll notch.")
                .visibleWhen(wheel::get));
        smooth = add(new BoolSetting("Smooth", true)
                .describe("Smoothly transitions between zoom levels."));
        slowMouse = add(new BoolSetting("Slower mouse", true)
                .describe("Lowers mouse sensitivity as you zoom in, so the view moves the same "
                        + "distance on screen at any zoom level."));
        cinematic = add(new BoolSetting("Cinematic camera", false)
                .describe("Uses Minecraft's smoothed camera while zoomed."));
        keepZoom = add(new BoolSetting("Remember zoom", false)
                .describe("Starts from your last zoom level instead of the Zoom setting."));
        instance = this;
    }

    @Override
    protected void onEnable() {
        if (!keepZoom.get() || target <= 1.0001) target = start.get();
        lastNanos = System.nanoTime();
        // Cinematic camera makes the view trail the mouse instead of following it
        // directly. It is opt-in, and the previous setting is restored when the
        // zoom ends.
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            previousSmooth = mc.options.smoothCamera;
            if (cinematic.get()) mc.options.smoothCamera = true;
        }
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null && cinematic.get()) mc.options.smoothCamera = previousSmooth;
    }

    /**
     * Advances the smoothed magnification towards the wanted zoom and returns it.
     */
    private double magnification() {
        long now = System.nanoTime();
        double dt = Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;

        double wanted = isEnabled() ? target : 1.0;
        if (!smooth.get()) {
            current = wanted;
        } else {
            // Exponential approach in log space.
            double k = 14.0;
            double alphaStep = 1.0 - Math.exp(-k * dt);
            double logCur = Math.log(current);
            double logWant = Math.log(wanted);
            current = Math.exp(logCur + (logWant - logCur) * alphaStep);
            // Snap when close enough that the tail end does not crawl forever.
            if (Math.abs(current / wanted - 1.0) < 0.002) current = wanted;
        }
        return current;
    }

    /** Field of view to use for the world this frame. */
    public static float fov(float baseFov) {
        Zoom z = instance;
        if (z == null || (!z.isEnabled() && z.current <= 1.0001)) return baseFov;
        // The perspective is computed from the FOV, so the world occupies the
        // same number of pixels and the zoom is optical rather than a crop of a
        // low-resolution centre.
        return (float) (baseFov / z.magnification());
    }

    /**
     * Scale applied to mouse deltas while zoomed. Everything on screen is
     * magnified by the zoom, so movement has to shrink in proportion or one
     * small turn sends the view a long way.
     */
    public static double mouseScale() {
        Zoom z = instance;
        if (z == null || !z.slowMouse.get() || z.current <= 1.0001) return 1.0;
        return 1.0 / z.current;
    }

    /**
     * Scroll wheel handling. Returns true when the event was consumed, which is
     * what suppresses the hotbar scrolling it would otherwise do.
     */
    public static boolean scroll(double amount) {
        Minecraft mc = Minecraft.getInstance();
        Zoom z = instance;
        if (z == null || !z.isEnabled() || !z.wheel.get()) return false;
        if (mc.gui.screen() != null || amount == 0) return false;

        // Multiplicative: equal perceived steps at every zoom level, which
        // additive zooming never gives you.
        double factor = 1.0 + z.wheelStep.get() / 100.0;
        z.target *= Math.pow(factor, Math.signum(amount));
        z.target = Math.max(1.0, Math.min(MAX, z.target));
        return true;
    }
}
