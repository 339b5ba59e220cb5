/*
 * Drives a shared detached camera that orbits the player, and draws letterbox bars over the
 * screen. On enable, the noclip, distance, hand-hiding and robloxStyle values are pushed to
 * DetachedCamera before begin starts the session, and cinematic is set after it. The TickEvent
 * handler re-sends every setting and calls tick, so edits take effect mid-session. On disable,
 * cinematic and robloxStyle are cleared before end. renderBars is called per frame and eases a bar
 * fraction toward shown or hidden using elapsed real time.
 */
package nz.telnevio.client.modules.render;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.util.DetachedCamera;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Orbit the camera around the player without moving your body.
 */
public final class Freelook extends nz.telnevio.module.Module {
    private final NumberSetting distance = add(new NumberSetting("Distance", 4, 1, 12, 0.5, " b")
            .describe("Distance from the camera to you."));
    private final BoolSetting noclip = add(new BoolSetting("Camera noclip", false)
            .describe("Lets the camera pass through blocks instead of moving in front of walls."));
    private final BoolSetting hideHand = add(new BoolSetting("Hide hand", true)
            .describe("Hides your hand and held item while orbiting."));
    private final BoolSetting robloxStyle = add(new BoolSetting("Roblox style", false)
            .describe(
                    "While you hold right click, the mouse turns you and the camera follows behind like F5. Released, the camera orbits freely again."));

    /**
     * Assigned in the constructor after group("Cinematic"), so these four are added after the
     * settings initialised above.
     */
    private final BoolSetting cinematic;
    private final NumberSetting smoothness;
    private final BoolSetting letterbox;
    private final NumberSetting barSize;

    /**
     * Eased bar fraction from 0 (hidden) to 1 (full height); lastFrame of 0 means no frame has
     * been drawn yet.
     */
    private float bars;
    private long lastFrame;

    /** Creates the Freelook module and pushes its settings to the detached camera every tick. */
    public Freelook() {
        super("Freelook", Category.RENDER,
                "Rotates the camera around you without turning your body. Toggle again to return to your normal view.");
        group("Cinematic");
        cinematic = add(new BoolSetting("Cinematic", false)
                .describe("Smooths camera movement so it follows your mouse gradually."));
        smoothness = add(new NumberSetting("Smoothness", 6, 1, 10, 0.5, "")
                .describe("How slowly the camera catches up. 1 is barely smoothed, 10 is very slow.")
                .visibleWhen(cinematic::get));
        letterbox = add(new BoolSetting("Letterbox", true)
                .describe("Adds black bars at the top and bottom while cinematic Freelook is on.")
                .visibleWhen(cinematic::get));
        barSize = add(new NumberSetting("Bar size", 11, 4, 20, 1, "%")
                .describe("Height of each bar.")
                .visibleWhen(() -> cinematic.get() && letterbox.get()));
        // Pushes every setting again on each tick, so a change made while orbiting reaches the
        // camera without re-enabling.
        on(TickEvent.class, event -> {
            DetachedCamera.configure(noclip.get(), distance.getFloat());
            DetachedCamera.hideHand(hideHand.get());
            DetachedCamera.robloxStyle(robloxStyle.get());
            DetachedCamera.cinematic(cinematic.get(), smoothness.getFloat());
            DetachedCamera.tick(this, 0);
        });
    }

    /** Applies saved settings and starts a detached camera session. */
    @Override
    protected void onEnable() {
        DetachedCamera.configure(noclip.get(), distance.getFloat());
        DetachedCamera.hideHand(hideHand.get());
        DetachedCamera.robloxStyle(robloxStyle.get());
        DetachedCamera.begin(this, false);
        DetachedCamera.cinematic(cinematic.get(), smoothness.getFloat());
    }

    /** Turns off cinematic and Roblox style and ends the detached camera session. */
    @Override
    protected void onDisable() {
        // Both modes are switched off before end so the camera is not left in cinematic or
        // robloxStyle state afterwards.
        DetachedCamera.cinematic(false, 0);
        DetachedCamera.robloxStyle(false);
        DetachedCamera.end(this);
    }

    /** Draws animated cinematic bars; the eased amount lets them ease out before the toggle ends. */
    public void renderBars(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        long now = System.nanoTime();
        // Seconds since the last frame. The first call gives 0, and the value is capped at 0.1 so
        // a long gap cannot snap the bars in one step; a 16.7 ms frame gives 0.0167.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        boolean shown = isEnabled() && cinematic.get() && letterbox.get() && DetachedCamera.cinematicOn();
        // Frame-rate independent easing: at dt 0.0167 the factor 1 - exp(-0.1) is about 0.095, so
        // bars closes about 9.5% of the gap per frame. When shown becomes false, bars decays and
        // keeps drawing until it drops under 0.005.
        bars += ((shown ? 1 : 0) - bars) * (1 - (float) Math.exp(-6.0f * dt));
        if (bars < 0.005f)
            return;
        // Each bar is barSize percent of the GUI height, scaled by the eased fraction; for example
        // 480 * 11 / 100 * 1 = 52.8, which rounds to 53 pixels.
        int height = Math.round(graphics.guiHeight() * barSize.getFloat() / 100f * bars);
        graphics.fill(0, 0, graphics.guiWidth(), height, 0xFF000000);
        // The bottom bar mirrors the top one, ending at the bottom edge.
        graphics.fill(0, graphics.guiHeight() - height, graphics.guiWidth(), graphics.guiHeight(), 0xFF000000);
    }
}
