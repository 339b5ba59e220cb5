package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/** Every {@link EntityType} in the game, read straight off the built-in registry, so new entity types appear
 *  without hand-listing.
 *
 *  <p>Built once and cached. {@link Entry#category()} is the entity-type category name (as returned by the
 *  category's {@code getName()}). */
public final class EntityCatalog {

    /** One entity type: its registry id (e.g. {@code minecraft:cod}), a translated name to show, and its
     *  category name. */
    public record Entry(String id, String name, String category) {}

    private static List<Entry> entries;

    private EntityCatalog() {}

    /** Every entity type, sorted category-then-name. Computed on first use and cached. */
    public static synchronized List<Entry> entries() {
        if (entries == null) {
            List<Entry> all = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                String id = EntityType.getKey(type).toString();
                all.add(new Entry(id, type.getDescription().getString(), type.getCategory().getName()));
            }
            all.sort(Comparator.comparing(Entry::category).thenComparing(Entry::name));
            entries = List.copyOf(all);
        }
        return entries;
    }

    /** The ids belonging to one category, in catalog order. */
    public static List<String> idsInCategory(String category) {
        List<String> ids = new ArrayList<>();
        for (Entry entry : entries()) {
            if (entry.category().equals(category)) ids.add(entry.id());
        }
        return ids;
    }
}
