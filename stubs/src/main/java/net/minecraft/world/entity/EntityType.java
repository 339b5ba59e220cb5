// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** A kind of entity: its id, size and how one is made. */
public final class EntityType<T extends Entity> {
    /** Every type made, in order; the registry stand-in reads it. */
    public static final List<EntityType<?>> ALL = new ArrayList<>();

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player", MobCategory.MISC, 0.6F, 1.8F, null);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item", MobCategory.MISC, 0.25F, 0.25F, null);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("experience_orb", MobCategory.MISC, 0.5F, 0.5F, ExperienceOrb::new);
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER =
            new EntityType<>("villager", MobCategory.CREATURE, 0.6F, 1.95F, net.minecraft.world.entity.npc.villager.Villager::new);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.AbstractArrow> ARROW =
            new EntityType<>("arrow", MobCategory.MISC, 0.5F, 0.5F, net.minecraft.world.entity.projectile.arrow.AbstractArrow::new);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl> ENDER_PEARL =
            new EntityType<>("ender_pearl", MobCategory.MISC, 0.25F, 0.25F, net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl::new);

    private final Identifier id;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    /** A type named {@code minecraft:path}; the factory may be null for types that are not built from the type alone. */
    public EntityType(String path, MobCategory category, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = Identifier.withDefaultNamespace(path);
        this.category = category;
        this.width = width;
        this.height = height;
        this.factory = factory;
        ALL.add(this);
    }

    public static Identifier getKey(EntityType<?> type) { return type.id; }

    public MobCategory getCategory() { return category; }
    public Component getDescription() { return Component.translatable("entity." + id.getNamespace() + "." + id.getPath()); }
    public float width() { return width; }
    public float height() { return height; }

    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }
}
