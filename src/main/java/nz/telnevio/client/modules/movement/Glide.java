package nz.telnevio.client.modules.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.NumberSetting;

/** Slows your fall to a steady glide. */
public final class Glide extends Module {

    private final NumberSetting fallSpeed = add(new NumberSetting("Fall speed", 0.1, 0.0, 0.5, 0.01, " b/t")
            .describe("The fastest you fall while gliding."));

    public Glide() {
        super("Glide", Category.MOVEMENT, "Slows your fall so you drift down gently.");
        on(TickEvent.class, t -> tick());
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || p.onGround() || p.isInWater() || p.isInLava() || p.isFallFlying()
                || p.getAbilities().flying || p.isPassenger()) return;
        Vec3 v = p.getDeltaMovement();
        // Only a fall faster than the cap changes: with 0.1, a y of -0.3 becomes -0.1, while -0.05
        // or any upward speed is kept. A cap of 0 turns any fall into 0.
        if (v.y < -fallSpeed.get()) {
            p.setDeltaMovement(v.x, -fallSpeed.get(), v.z);
            // Cleared only on ticks when the cap applies.
            p.fallDistance = 0;
        }
    }
}
