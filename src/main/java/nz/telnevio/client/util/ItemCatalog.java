package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The game's items as entries — every registered item except air, sorted by display name and cached.
 *  Entry {@code id} is the registry id; the category is "block" for block items, otherwise "item". */
public final class ItemCatalog {

    private static List<EntityCatalog.Entry> entries;
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private ItemCatalog() {}

    public static synchronized List<EntityCatalog.Entry> entries() {
        if (entries == null) {
            List<EntityCatalog.Entry> all = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                String name = new ItemStack(item).getHoverName().getString();
                all.add(new EntityCatalog.Entry(id, name, item instanceof BlockItem ? "block" : "item"));
            }
            all.sort(Comparator.comparing(EntityCatalog.Entry::name));
            entries = List.copyOf(all);
        }
        return entries;
    }

    /** The stack for a registry id, cached. Empty for unknown ids. */
    public static ItemStack stack(String id) {
        return STACKS.computeIfAbsent(id, key -> BuiltInRegistries.ITEM
                .getOptional(Identifier.tryParse(key)).map(ItemStack::new).orElse(ItemStack.EMPTY));
    }
}
