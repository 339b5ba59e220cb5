package nz.telnevio.client.modules.combat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.util.Human;
import nz.telnevio.client.util.Keys;
import nz.telnevio.event.PreTickEvent;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Changes the knockback you take from hits and explosions: scaling it,
 * cancelling it, or reducing it by jumping as it lands.
 */
public final class Velocity extends Module {

    private final ModeSetting mode;
    private final NumberSetting horizontal;
    private final NumberSetting vertical;
    private final NumberSetting chance;
    private final BoolSetting explosions;

    /** Jump to perform at the start of the next tick, while still on the ground. */
    private boolean jumpQueued;

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Takes full knockback and reduces it by jumping as it lands, the way players "
                    + "do manually, occasionally missing the timing. Explosions are not affected."));

    private int lastHurt;
    private final Object paid;

    public Velocity() {
        super("Velocity", Category.COMBAT,
                "Changes the knockback you take from hits and explosions.");
        mode = add(new ModeSetting("Mode", List.of("Scale", "Cancel", "Jump reset", "Tick"), "Scale")
                .describe("Scale reduces knockback by the percentages below. Cancel ignores it "
                        + "completely. Jump reset takes full knockback and jumps as it lands. Tick "
                        + "scales your motion once on the tick you are hurt, for servers that send "
                        + "knockback differently."));
        horizontal = add(new NumberSetting("Horizontal", 90, 0, 100, 1, "%")
                .describe("Horizontal knockback kept. 0% removes it.")
                .visibleWhen(() -> mode.is("Scale") || mode.is("Tick")));
        vertical = add(new NumberSetting("Vertical", 100, 0, 100, 1, "%")
                .describe("Vertical knockback kept. Lower it to avoid being comboed into the air.")
                .visibleWhen(() -> mode.is("Scale") || mode.is("Tick")));
        chance = add(new NumberSetting("Chance", 100, 0, 100, 5, "%")
                .describe("How often it applies. Below 100 some hits are taken in full, which "
                        + "looks more natural."));
        explosions = add(new BoolSetting("Explosions", true)
                .describe("Also changes knockback from explosions (crystals, TNT, beds).")
                .visibleWhen(() -> !mode.is("Tick") && !mode.is("Jump reset")));

        hideWhenLegit(legit, mode, horizontal, vertical, chance, explosions);
        on(PreTickEvent.class, e -> jump());
        on(TickEvent.class, e -> tick());
        paid = null;
    }

    private static Velocity active() {
        ModuleManager manager = TempleNzClient.modules();
        Velocity velocity = manager == null ? null : manager.get(Velocity.class);
        return velocity != null && velocity.isEnabled() ? velocity : null;
    }

    /**
     * Returns the knockback motion to apply, which is the supplied one unless
     * knockback is being scaled or cancelled.
     */
    public static net.minecraft.world.phys.Vec3 knockback(
            net.minecraft.world.phys.Vec3 motion, LocalPlayer player) {
        Velocity velocity = active();
        if (velocity != null && velocity.legit.get()) {
            velocity.jumpQueued = player.onGround() && Human.chance(0.85);
            return motion;
        }
        if (velocity == null || !velocity.roll()) {
            return motion;
        }
        return switch (velocity.mode.get()) {
            case "Scale" -> velocity.scale(motion);
            case "Cancel" -> player.getDeltaMovement();
            case "Jump reset" -> {
                velocity.jumpQueued = player.onGround();
                yield motion;
            }
            default -> motion;
        };
    }

    /** Returns the explosion knockback to apply. */
    public static net.minecraft.world.phys.Vec3 explosion(net.minecraft.world.phys.Vec3 motion) {
        Velocity velocity = active();
        if (velocity == null || velocity.legit.get() || !velocity.explosions.get()
                || !velocity.roll()) {
            return motion;
        }
        return switch (velocity.mode.get()) {
            case "Scale" -> velocity.scale(motion);
            case "Cancel" -> net.minecraft.world.phys.Vec3.ZERO;
            default -> motion;
        };
    }

    private net.minecraft.world.phys.Vec3 scale(net.minecraft.world.phys.Vec3 motion) {
        return new net.minecraft.world.phys.Vec3(motion.x * horizontal.get() / 100.0,
                motion.y * vertical.get() / 100.0, motion.z * horizontal.get() / 100.0);
    }

    private boolean roll() {
        return chance.get() >= 100 || Math.random() * 100 < chance.get();
    }

    private void jump() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !jumpQueued) {
            return;
        }
        jumpQueued = false;
        if (legit.get()) {
            Keys.press(Minecraft.getInstance().options.keyJump, 1);
        } else if (player.onGround()) {
            player.jumpFromGround();
        }
    }

    private void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        boolean ticked = player.hurtTime > 0 && player.hurtTime > lastHurt;
        lastHurt = player.hurtTime;
        if (legit.get()) {
            return;
        }
        if (!mode.is("Tick") || !ticked || !roll()) {
            return;
        }
        player.setDeltaMovement(scale(player.getDeltaMovement()));
    }
}
