package nz.telnevio.client.modules.movement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/** Climb walls by walking into them. */
public final class Spider extends Module {

    private final ModeSetting mode = add(new ModeSetting("Mode", List.of("Smooth", "Ladder", "Hop"), "Smooth")
            .describe("Smooth climbs at the set speed. Ladder climbs at ladder speed. Hop jumps each time you start to fall."));
    private final NumberSetting speed = add(new NumberSetting("Speed", 0.2, 0.05, 0.6, 0.01, " b/t")
            .describe("Climb speed.").visibleWhen(() -> mode.is("Smooth")));

    public Spider() {
        super("Spider", Category.MOVEMENT, "Climb walls by walking into them.");
        on(TickEvent.class, x -> tick());
    }

    private void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !p.horizontalCollision) return;
        if (Motion.wishDirection(p).lengthSqr() <= 1e-6) return;

        Vec3 v = p.getDeltaMovement();
        switch (mode.get()) {
            case "Ladder" -> p.setDeltaMovement(v.x, 0.1176, v.z);
            case "Hop" -> {
                if (v.y < 0) p.setDeltaMovement(v.x, 0.42, v.z);
            }
            default -> p.setDeltaMovement(v.x, speed.get(), v.z);
        }
        p.fallDistance = 0;
    }
}
