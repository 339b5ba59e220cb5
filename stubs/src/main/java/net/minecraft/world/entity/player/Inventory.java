// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots; the first 9 are the hotbar, one of them selected. */
public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return items.length; }
    @Override
    public ItemStack getItem(int slot) { return items[slot]; }
    @Override
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public int getSelectedSlot() { return selected; }
    public ItemStack getSelectedItem() { return items[selected]; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Not a hotbar slot: " + slot);
        this.selected = slot;
    }
}
