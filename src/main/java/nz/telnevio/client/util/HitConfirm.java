package nz.telnevio.client.util;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Confirms hits on the most recent attack target. A hit is reported only when, after your swing, the target's
 *  health drops, its hurt time rises, or it dies — so a swing that did nothing never fires. A confirmed target
 *  that then dies or vanishes shortly after is reported once as a kill. */
public final class HitConfirm {

    /** Receives confirmed hits and kills. */
    public interface Listener {
        void hit(LivingEntity target, Vec3 hitPoint);

        /** The tracked target died or left the world within the confirmation window — fires once per kill.
         *  {@code hitPoint} is the offset recorded on its last confirmed hit. */
        void kill(Entity target, int entityId, Vec3 hitPoint);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /** Subscribe to confirmed hits / kills. */
    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    private static long lastAttackSeen;
    private static int pendingTarget = -1;
    private static float pendingHealth;
    private static int pendingHurt;
    private static long pendingSince;
    private static Vec3 pendingOffset;

    private static int trackedTarget = -1;
    private static long trackedAt;
    private static Vec3 trackedOffset;
    private static boolean countedKill;

    private HitConfirm() {}

    /** Call once per client tick. */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            pendingTarget = -1;
            trackedTarget = -1;
            return;
        }

        long stamp = CombatTracker.lastAttackMillis();
        if (stamp != lastAttackSeen) {
            lastAttackSeen = stamp;
            trackedTarget = -1; // a fresh swing supersedes what was tracked
            LivingEntity target = CombatTracker.recent(500);
            pendingTarget = target == null ? -1 : target.getId();
            pendingHealth = target == null ? 0.0f : CombatTracker.healthAtAttack();
            pendingHurt = target == null ? 0 : CombatTracker.hurtTimeAtAttack();
            pendingSince = System.currentTimeMillis();
            pendingOffset = target == null ? null : hitPoint(minecraft, target).subtract(target.position());
        }

        if (pendingTarget >= 0) {
            Entity raw = minecraft.level.getEntity(pendingTarget);
            if (raw instanceof LivingEntity living
                    && (living.getHealth() < pendingHealth
                            || living.hurtTime > pendingHurt
                            || !living.isAlive())) {
                trackedTarget = pendingTarget;
                trackedOffset = pendingOffset;
                trackedAt = System.currentTimeMillis();
                countedKill = false;
                pendingTarget = -1;
                for (Listener listener : LISTENERS) listener.hit(living, trackedOffset);
            } else if (System.currentTimeMillis() - pendingSince > 600) {
                pendingTarget = -1;
            }
        }

        // A tracked target "died" when it left the world or stopped being alive; only a death within the
        // confirmation window counts.
        if (!countedKill && trackedTarget >= 0) {
            Entity tracked = minecraft.level.getEntity(trackedTarget);
            boolean gone = tracked == null
                    || (tracked instanceof LivingEntity livingTarget && (!livingTarget.isAlive() || livingTarget.getHealth() <= 0));
            if (gone && System.currentTimeMillis() - trackedAt < 2500) {
                // Mark before dispatch so the kill is reported once, then drop the target.
                countedKill = true;
                final int deadId = trackedTarget;
                trackedTarget = -1;
                for (Listener listener : LISTENERS) listener.kill(tracked, deadId, trackedOffset);
            }
        }
    }

    /** Where the shot landed on {@code target}, using the eye position and look direction recorded at the
     *  attack when available, otherwise the player's current ones. */
    public static Vec3 hitPoint(Minecraft minecraft, Entity target) {
        Vec3 eye = CombatTracker.eyeAtAttack() != null ? CombatTracker.eyeAtAttack() : minecraft.player.getEyePosition();
        Vec3 look = CombatTracker.lookAtAttack() != null ? CombatTracker.lookAtAttack() : minecraft.player.getViewVector(1.0F);
        AABB box = target.getBoundingBox();

        Optional<Vec3> hit = box.clip(eye, eye.add(look.scale(eye.distanceTo(box.getCenter()) + 3.0)));
        if (hit.isPresent()) return hit.get();

        // The ray missed the box — take the ray point nearest the box centre and clamp it onto the box.
        Vec3 to = box.getCenter().subtract(eye);
        double along = Math.max(0.0, to.dot(look));
        Vec3 closest = eye.add(look.scale(along));
        Vec3 surface = new Vec3(
                clamp(closest.x, box.minX, box.maxX),
                clamp(closest.y, box.minY, box.maxY),
                clamp(closest.z, box.minZ, box.maxZ));
        Vec3 outward = surface.subtract(eye);
        if (outward.lengthSqr() < 1.0e-6) return surface;
        return box.clip(eye, surface.add(outward.normalize().scale(0.05))).orElse(surface);
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
