/*
 * Each tick, while the player rides a vehicle, replaces that vehicle's motion with one built from
 * the player's keys. Horizontal motion is Motion.wishDirection scaled by Speed. Vertical motion is
 * Vertical speed upward for jump, downward for sprint, and 0 otherwise. The vehicle's fall
 * distance is cleared every tick.
 */
package nz.telnevio.client.modules.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.NumberSetting;

/** Flies the boat you ride: jump lifts it, sprint lowers it, and it hovers otherwise. */
public final class BoatFly extends Module {

    private final NumberSetting speed = add(new NumberSetting("Speed", 1.0, 0.1, 5.0, 0.1, " b/t")
            .describe("Horizontal speed of the boat."));
    private final NumberSetting vertical = add(new NumberSetting("Vertical speed", 0.4, 0.1, 2.0, 0.05, " b/t")
            .describe("How fast jump lifts and sprint lowers the boat."));

    public BoatFly() {
        super("Boat Fly", Category.MOVEMENT, "Makes the boat you ride fly. Jump lifts it and sprint lowers it.");
        on(TickEvent.class, t -> tick());
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Any vehicle from getVehicle passes, not only boats.
        Entity boat = p == null ? null : p.getVehicle();
        if (boat == null) return;
        Input keys = Motion.keys(p);
        Vec3 wish = Motion.wishDirection(p);
        // Jump is tested first, so holding both jump and sprint lifts; for example, at 0.4 the
        // result is 0.4.
        double y = keys.jump() ? vertical.get() : keys.sprint() ? -vertical.get() : 0;
        boat.setDeltaMovement(wish.x * speed.get(), y, wish.z * speed.get());
        // Zeroed on every tick this runs, so the descent this drives is not counted as a fall.
        boat.fallDistance = 0;
    }
}
