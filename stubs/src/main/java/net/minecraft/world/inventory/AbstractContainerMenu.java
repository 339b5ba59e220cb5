// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open container: its slots (the container's, then the player's) and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId, Container container, Inventory inventory) {
        this.containerId = containerId;
        if (container != null) addSlots(container);
        addSlots(inventory);
    }

    private void addSlots(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            Slot slot = new Slot(container, i);
            slot.index = slots.size();
            slots.add(slot);
        }
    }

    public ItemStack getCarried() { return carried; }

    /** A click on slot {@code slotId} (or outside): picks up or puts down, moves across, swaps with a hotbar slot, or throws. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (input == ContainerInput.PICKUP) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (input) {
            case PICKUP -> {
                ItemStack was = slot.getItem();
                slot.set(carried);
                carried = was;
            }
            case QUICK_MOVE -> {
                for (Slot other : slots) {
                    if (other.container != slot.container && !other.hasItem()) {
                        other.set(slot.getItem());
                        slot.set(ItemStack.EMPTY);
                        return;
                    }
                }
            }
            case SWAP -> {
                Inventory inventory = player.getInventory();
                ItemStack was = slot.getItem();
                slot.set(inventory.getItem(button));
                inventory.setItem(button, was);
            }
            case THROW -> {
                ItemStack stack = slot.getItem();
                if (button == 1 || stack.getCount() <= 1) slot.set(ItemStack.EMPTY);
                else stack.setCount(stack.getCount() - 1);
            }
        }
    }
}
