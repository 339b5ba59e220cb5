// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The projectiles loaded in a crossbow. */
public record ChargedProjectiles(List<ItemStack> items) {
    public boolean contains(Item item) {
        return items.stream().anyMatch(s -> s.is(item));
    }
}
