package nz.telnevio.client.util;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Inventory clicks through the game mode's {@code handleContainerInput} on the player's current container
 *  menu, plus small item-id helpers. */
public final class Inv {

    private Inv() {}

    /** A single click on menu {@code slot} with {@code button} and {@code type}. False if no live menu/gameMode. */
    public static boolean click(int slot, int button, ContainerInput type) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null || player.containerMenu == null) return false;
        minecraft.gameMode.handleContainerInput(player.containerMenu.containerId, slot, button, type, player);
        return true;
    }

    /** Shift-clicks menu {@code slot}. */
    public static boolean quickMove(int slot) {
        return click(slot, 0, ContainerInput.QUICK_MOVE);
    }

    /** Picks up (or deposits onto) menu {@code slot} with the primary button. */
    public static boolean pickup(int slot) {
        return click(slot, 0, ContainerInput.PICKUP);
    }

    /** Swaps menu {@code slot} with hotbar {@code hotbarSlot} (0–8). */
    public static boolean swapHotbar(int slot, int hotbarSlot) {
        return hotbarSlot >= 0 && hotbarSlot < Hotbar.SIZE && click(slot, hotbarSlot, ContainerInput.SWAP);
    }

    /** First menu slot in 9–35 whose item satisfies the predicate, or -1. */
    public static int findMain(Predicate<ItemStack> predicate) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.containerMenu == null) return -1;
        for (int slot = 9; slot <= 35; slot++)
            if (slot < player.containerMenu.slots.size()
                    && predicate.test(player.containerMenu.slots.get(slot).getItem())) return slot;
        return -1;
    }

    /** The item's registry path ("ender_pearl", "…_sword"), or "" for air/null. */
    public static String path(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /** Whether the item's registry path contains {@code fragment} ("_sword", "pearl"). */
    public static boolean pathContains(ItemStack stack, String fragment) {
        return path(stack).contains(fragment);
    }
}
