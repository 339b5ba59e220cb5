package nz.telnevio.client.modules.movement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Keys;
import nz.telnevio.client.util.Motion;
import nz.telnevio.client.util.Steering;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

public final class Speed extends Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Sprint-jumps using your sprint and jump keys only. This is the fastest way to move in vanilla and makes no velocity changes."));
    private final ModeSetting profile = add(new ModeSetting("Profile", List.of("Standard", "Conservative", "Sprint hop"), "Sprint hop")
            .describe("Sprint hop uses normal jumps without changing horizontal velocity. The other modes change velocity directly and may be corrected by the server."));
    private final NumberSetting multiplier = add(new NumberSetting("Multiplier", 1.4, 1.0, 4.0, 0.1, "x")
            .describe("Speed multiplier. 1x is vanilla speed."));

    public Speed() {
        super("Speed", Category.MOVEMENT,
                "Increases your ground speed. The safer mode only changes grounded movement. Follows Target Strafe's path while it is active.");

        hideWhenLegit(legit, profile, multiplier);
        on(TickEvent.class, x -> tick());
    }

    /** Whether Sprint hop or Legit is active for this player outside water and lava. */
    public boolean hopping(LocalPlayer p) {
        return isEnabled() && (profile.is("Sprint hop") || legit.get()) && p != null && !p.isInWater() && !p.isInLava();
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (legit.get()) {
            Options o = Minecraft.getInstance().options;
            if (p != null && Minecraft.getInstance().gui.screen() == null && !p.isInWater() && !p.isInLava() && !p.isShiftKeyDown()
                    && (Motion.keys(p).forward() || Steering.direction(p) != null)) {
                Keys.press(o.keySprint, 2);
                if (p.onGround()) Keys.press(o.keyJump, 1);
            }
            return;
        }
        if (p == null || (!p.onGround() && p.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4)) return;
        if (profile.is("Conservative") && !p.onGround()) return;
        if (Minecraft.getInstance().gui.screen() != null || p.isInWater() || p.isInLava()
                || p.isFallFlying() || p.isPassenger() || p.isUsingItem()) return;

        // Follow Target Strafe's path while it is active.
        Vec3 steered = Steering.direction(p);
        Vec3 wish = steered != null ? steered : Motion.wishDirection(p);
        if (wish.lengthSqr() < 1.0E-6) return;

        // Jump as soon as we are on the ground; horizontal speed stays vanilla.
        if (profile.is("Sprint hop")) {
            if (p.onGround() && !p.isShiftKeyDown()) Keys.press(Minecraft.getInstance().options.keyJump, 1);
            // In the air, follow Target Strafe's path without changing the speed.
            else if (steered != null) {
                Vec3 v = p.getDeltaMovement();
                double speed = Math.sqrt(v.x * v.x + v.z * v.z);
                p.setDeltaMovement(wish.x * speed, v.y, wish.z * speed);
            }
            return;
        }

        // Set horizontal speed from the multiplier, keeping vertical movement. Conservative caps it at 1.15x.
        double target = 0.2873 * (profile.is("Conservative") ? Math.min(multiplier.get(), 1.15) : multiplier.get());
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(wish.x * target, v.y, wish.z * target);
    }
}
