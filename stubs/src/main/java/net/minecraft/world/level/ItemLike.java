// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item: an item, or a block through its item. */
public interface ItemLike {
    Item asItem();
}
