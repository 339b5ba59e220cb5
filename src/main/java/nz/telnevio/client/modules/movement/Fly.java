/*
 * Each tick, unless there is no player or the player is riding, sets the player's own motion from
 * the keys. Horizontal motion is the wish direction times Speed; vertical is Vertical speed for
 * jump, or its negative for sneak. Fall distance is zeroed on every tick this runs.
 */
package nz.telnevio.client.modules.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.NumberSetting;

/** Flies: holds you in the air, moving with the movement keys, jump to rise and sneak to sink. */
public final class Fly extends Module {

    private final NumberSetting speed = add(new NumberSetting("Speed", 1.0, 0.1, 5.0, 0.1, " b/t")
            .describe("Horizontal flying speed."));
    private final NumberSetting vertical = add(new NumberSetting("Vertical speed", 0.5, 0.1, 3.0, 0.1, " b/t")
            .describe("How fast jump and sneak move you up and down."));

    public Fly() {
        super("Fly", Category.MOVEMENT, "Lets you fly. Jump rises, sneak sinks, and you hover in place otherwise.");
        on(TickEvent.class, t -> tick());
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        // While riding, the player's own motion is left alone.
        if (p == null || p.isPassenger()) return;
        Input keys = Motion.keys(p);
        Vec3 wish = Motion.wishDirection(p);
        // Holding both jump and sneak, or neither, gives 0; at 0.5, jump alone gives 0.5 and sneak
        // alone gives -0.5.
        double y = keys.jump() == keys.shift() ? 0 : keys.jump() ? vertical.get() : -vertical.get();
        p.setDeltaMovement(wish.x * speed.get(), y, wish.z * speed.get());
        p.fallDistance = 0;
    }
}
