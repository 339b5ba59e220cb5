package nz.telnevio.client.modules.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.NumberSetting;

/** Makes each jump go higher. */
public final class HighJump extends Module {

    private final NumberSetting multiplier = add(new NumberSetting("Multiplier", 2.0, 1.0, 5.0, 0.1, "x")
            .describe("How much faster you leave the ground when you jump. 1x is a normal jump."));

    /** Whether the player stood on the ground on the previous tick. */
    private boolean wasOnGround;

    public HighJump() {
        super("High Jump", Category.MOVEMENT, "Jumps higher than normal.");
        on(TickEvent.class, t -> tick());
    }

    @Override
    protected void onEnable() {
        wasOnGround = false;
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        Vec3 v = p.getDeltaMovement();
        // The tick a jump leaves the ground, boost its upward speed once.
        if (wasOnGround && !p.onGround() && v.y > 0 && !p.isInWater() && !p.isPassenger())
            p.setDeltaMovement(v.x, v.y * multiplier.get(), v.z);
        wasOnGround = p.onGround();
    }
}
