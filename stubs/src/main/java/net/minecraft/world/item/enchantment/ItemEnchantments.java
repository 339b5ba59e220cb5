// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Set;
import net.minecraft.core.Holder;

/** The enchantments on a stack, with their levels. */
public final class ItemEnchantments {
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }

    public void set(Holder<Enchantment> enchantment, int level) {
        if (level <= 0) levels.removeInt(enchantment);
        else levels.put(enchantment, level);
    }

    public void copyInto(ItemEnchantments other) { other.levels.putAll(levels); }
}
