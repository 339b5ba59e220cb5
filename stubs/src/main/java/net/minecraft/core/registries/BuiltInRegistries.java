// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's registries, read from the host's lists of blocks, items and entity types. */
public final class BuiltInRegistries {
    // Reading Blocks.AIR and Items.AIR first makes those classes create their values.
    public static final Registry<Block> BLOCK = new Registry<>(() -> Blocks.AIR != null ? Block.ALL : List.of(), Block::id);
    public static final Registry<Item> ITEM = new Registry<>(() -> Items.AIR != null ? Item.ALL : List.of(), Item::id);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(() -> EntityType.ALL, EntityType::getKey);

    private BuiltInRegistries() { }

    /** Values by name, in the host's order; a value's id is its place in that order. */
    public static final class Registry<T> implements Iterable<T> {
        private final Supplier<? extends Collection<? extends T>> source;
        private final Function<T, Identifier> keyOf;
        private List<T> values;
        private Map<Identifier, T> byKey;
        private Map<T, Integer> ids;

        Registry(Supplier<? extends Collection<? extends T>> source, Function<T, Identifier> keyOf) {
            this.source = source;
            this.keyOf = keyOf;
        }

        /** Indexes the host's list on first use, once its values exist. */
        private synchronized void index() {
            if (values != null) return;
            values = List.copyOf(source.get());
            byKey = new HashMap<>();
            ids = new IdentityHashMap<>();
            for (T value : values) {
                byKey.put(keyOf.apply(value), value);
                ids.put(value, ids.size());
            }
        }

        public Identifier getKey(T value) { return keyOf.apply(value); }

        public Optional<T> getOptional(Identifier key) {
            index();
            return Optional.ofNullable(byKey.get(key));
        }

        public int getId(T value) {
            index();
            return ids.getOrDefault(value, -1);
        }

        @Override
        public Iterator<T> iterator() {
            index();
            return values.iterator();
        }
    }
}
