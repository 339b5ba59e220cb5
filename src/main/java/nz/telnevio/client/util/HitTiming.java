package nz.telnevio.client.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Paces swings per target: remembers the tick of the last swing sent at each entity and reports whether a
 *  new swing would be counted as damage. */
public final class HitTiming {

    /** Ticks a target is off-limits after our last swing. */
    private static final int GAP = 11; // ticks

    private static final Map<Integer, Integer> lastAttack = new HashMap<>();
    private static LocalPlayer owner;

    private HitTiming() {}

    /** Whether an attack on {@code target} would be counted right now. */
    public static boolean canDamage(LocalPlayer player, LivingEntity target) {
        sync(player);
        Integer last = lastAttack.get(target.getId());
        int now = player.tickCount;
        if (last != null && now >= last && now - last < GAP) return false;
        if (target.hurtTime <= 0) return true;
        // Target is in its hurt flash: only allowed when the flash started at or after our own recent swing.
        int hurtStart = now - (Math.max(1, target.hurtDuration) - target.hurtTime);
        return last != null && hurtStart >= last && now - last < 31;
    }

    /** Marks a sent swing. */
    public static void attacked(LocalPlayer player, LivingEntity target) {
        sync(player);
        lastAttack.put(target.getId(), player.tickCount);
        if (lastAttack.size() > 64) {
            int now = player.tickCount;
            lastAttack.values().removeIf(tick -> now - tick > 200 || tick > now);
        }
    }

    /** State belongs to one player instance: a new player (reconnect, new world) clears it, since tick counts
     *  restart and entity ids can be reused. */
    private static void sync(LocalPlayer player) {
        if (player != owner) {
            owner = player;
            lastAttack.clear();
        }
    }
}
