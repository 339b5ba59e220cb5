package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The last recorded attack, with a snapshot of the entity and the local player's
 * view taken at that moment.
 */
public final class CombatTracker {

    /**
     * Only one attack is held; each new call overwrites every field together.
     */
    private static Entity last;
    private static long at;
    private static float healthAt;
    // State at the moment of the attack, since it changes soon after.
    private static int hurtAt;

    private CombatTracker() {}

    /** Records an attack on {@code target} and snapshots its state and the player's view. */
    public static void attacked(Entity target) {
        last = target;
        at = System.currentTimeMillis();
        // Entities that are not living record 0 for both health and hurt time.
        healthAt = target instanceof LivingEntity living ? living.getHealth() : 0;
        hurtAt = target instanceof LivingEntity living ? living.hurtTime : 0;
        LocalPlayer player = Minecraft.getInstance().player;
        // Eye and view are null when there is no local player.
        eyeAt = player == null
            ? null
            : player.getEyePosition();
        lookAt = player == null
            ? null
            : player.getViewVector(1f);
    }

    private static Vec3 eyeAt;
    private static Vec3 lookAt;

    /** Health at the attack, as seen that moment - not as it stands when you read this. */
    public static float healthAtAttack() {
        return healthAt;
    }

    public static int hurtTimeAtAttack() {
        return hurtAt;
    }

    public static Vec3 eyeAtAttack() {
        return eyeAt;
    }

    public static Vec3 lookAtAttack() {
        return lookAt;
    }

    /** The recorded entity if it is alive and was attacked within {@code maxMillis}, else null. */
    public static LivingEntity recent(long maxMillis) {
        // Unlike hitRecently, this also requires the entity to be alive and in the current world.
        if (!(last instanceof LivingEntity living)
            || !living.isAlive()
            || System.currentTimeMillis() - at > maxMillis
            // The attack may have happened in a world that is no longer loaded.
            || living.level() != Minecraft.getInstance().level)
            return null;
        return living;
    }

    public static boolean hitRecently(Entity entity, long maxMillis) {
        // Compared by identity, with no check on liveness or world.
        return entity != null
            && entity == last
            && System.currentTimeMillis() - at <= maxMillis;
    }

    public static long lastAttackMillis() {
        // Zero before any attack has been recorded.
        return at;
    }
}
