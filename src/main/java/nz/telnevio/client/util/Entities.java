package nz.telnevio.client.util;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Naming and grouping entities, for rules that say "any passive animal".
 *
 * <p>The grouping keys off the entity class: players, then {@code Enemy}, then any
 * other living entity; everything else falls into {@link Group#ITEM}. Entity type
 * and item ids are cached once resolved.
 */
public final class Entities {

    public enum Group {PLAYER, HOSTILE, PASSIVE, ITEM}

    private Entities() {}

    // Registry ids never change, so each is resolved once and cached.
    private static final Map<EntityType<?>, String> IDS =
        new IdentityHashMap<>();
    private static final Map<Item, String> ITEM_IDS =
        new IdentityHashMap<>();

    /** The entity's type id. */
    public static String id(Entity entity) {
        var type = entity.getType();
        String id = IDS.get(type);
        if (id == null) {
            id = EntityType.getKey(type).toString();
            synchronized (IDS) {
                IDS.put(type, id);
            }
        }
        return id;
    }

    public static String id(Item item) {
        String id = ITEM_IDS.get(item);
        if (id == null) {
            id = BuiltInRegistries.ITEM.getKey(item).toString();
            synchronized (ITEM_IDS) {
                ITEM_IDS.put(item, id);
            }
        }
        return id;
    }

    public static Group group(Entity entity) {
        // The order sets precedence: players first, then Enemy, then any other living entity.
        if (entity instanceof Player) return Group.PLAYER;
        if (entity instanceof Enemy) return Group.HOSTILE;
        if (entity instanceof LivingEntity) return Group.PASSIVE;
        // Covers every non-living entity, not only dropped items.
        return Group.ITEM;
    }

    /** Health as a 0-1 fraction, for rules like "below 25%". Non-living entities report 1. */
    public static float healthFraction(Entity entity) {
        if (!(entity instanceof LivingEntity living)
            || living.getMaxHealth() <= 0) return 1f;
        // Clamped, so health above the maximum reads 1 and a negative value reads 0.
        return Math.max(0f, Math.min(1f, living.getHealth() / living.getMaxHealth()));
    }
}
