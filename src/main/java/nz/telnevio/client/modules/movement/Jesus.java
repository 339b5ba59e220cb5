package nz.telnevio.client.modules.movement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.ModeSetting;

/** Lets you walk on water like solid ground. */
public final class Jesus extends Module {

    private final ModeSetting mode = add(new ModeSetting("Mode", List.of("Solid", "Float"), "Solid")
            .describe("Solid lets you stand on the surface like ground. Float keeps you bobbing at the surface. Crouch to go under in either mode."));

    public Jesus() {
        super("Jesus", Category.MOVEMENT, "Lets you walk on water.");
        on(TickEvent.class, t -> tick());
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        if (Motion.keys(p).shift()) return;

        if (mode.is("Solid")) {
            Vec3 v = p.getDeltaMovement();
            if (p.isInWater()) {
                // rise to the surface so we stand near its top
                p.setDeltaMovement(v.x, Math.max(v.y, 0.11), v.z);
                p.fallDistance = 0;
            } else if (v.y <= 0 && waterBelow(p)) {
                // settle on the surface instead of sinking through
                p.setDeltaMovement(v.x, 0, v.z);
                p.fallDistance = 0;
            }
            return;
        }

        // Float: keep bobbing at the surface.
        if (p.isInWater()) {
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x, Math.max(v.y, 0.1), v.z);
            p.fallDistance = 0;
        }
    }

    private static boolean waterBelow(LocalPlayer p) {
        BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.05, p.getZ());
        // Water just below the feet, and the feet close above that block.
        return p.level().getFluidState(under).is(FluidTags.WATER)
                && p.getY() - under.getY() < 1.12;
    }
}
