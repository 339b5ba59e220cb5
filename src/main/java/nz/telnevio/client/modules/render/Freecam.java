package nz.telnevio.client.modules.render;

import nz.telnevio.client.util.DetachedCamera;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Moves the camera free of the player without moving the player.
 *
 * <p>The camera handling itself lives in {@link DetachedCamera}; this class is the toggle and its settings.
 */
public final class Freecam extends Module {
    private final NumberSetting speed = add(new NumberSetting("Speed", 0.6, 0.1, 3.0, 0.1, " b/t")
            .describe("Camera speed."));
    private final BoolSetting hideHand = add(new BoolSetting("Hide hand", true)
            .describe("Hides your hand and held item while the camera is detached."));
    private final BoolSetting staySneaked = add(new BoolSetting("Keep body sneaked", true)
            .describe("Keeps sending the sneak state while the camera is detached, so your body stays crouched."));
    private final BoolSetting mining = add(new BoolSetting("Allow mining", true)
            .describe("Attack still mines: your body breaks the block it was looking at when the camera detached, so you can dig down while watching from elsewhere."));

    public Freecam() {
        super("Freecam", Category.RENDER, "Moves the camera freely through loaded terrain while your body stays in place. WASD moves, Space and Shift go up and down, sprint triples speed.");
        // Settings are pushed every tick, so changes made while detached apply at once before the
        // camera moves.
        on(TickEvent.class, e -> {
            DetachedCamera.hideHand(hideHand.get());
            DetachedCamera.staySneaking(staySneaked.get());
            DetachedCamera.allowMining(mining.get());
            DetachedCamera.tick(this, speed.get());
        });
    }

    /**
     * Settings are pushed before begin, so the camera starts with the current choices.
     */
    @Override protected void onEnable() {
        DetachedCamera.hideHand(hideHand.get());
        DetachedCamera.staySneaking(staySneaked.get());
        DetachedCamera.allowMining(mining.get());
        DetachedCamera.begin(this, true);
    }

    /**
     * Ends with the same owner that begin was given.
     */
    @Override protected void onDisable() { DetachedCamera.end(this); }
}
