/*
 * Adds two inventory gestures to container screens, both gated by the active Inventory Tweaks
 * module: middle-click sorting and shift-drag quick-moving. Both read the screen's hovered slot
 * and menu through shadows. A per-screen field remembers the last slot a drag quick-moved, so a
 * drag moves a slot only once in a row. Each mouse press clears that field, so every new drag
 * starts fresh.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import nz.telnevio.client.modules.player.InventoryTweaks;
import nz.telnevio.client.util.LegitInv;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class ContainerTweaksMixin {
    @Shadow protected Slot hoveredSlot;
    @Shadow @Final protected AbstractContainerMenu menu;
    /**
     * The last slot the current shift-drag quick-moved; it is null until the drag's first move.
     */
    @Unique private Slot temple$dragged;

    // Middle-click sorts the hovered slot's region; in creative it still picks blocks.
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void temple$middleSort(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Cleared on every press, before any early return, so a new drag can move the slot it
        // starts on.
        temple$dragged = null;
        InventoryTweaks tweaks = InventoryTweaks.active();
        Minecraft mc = Minecraft.getInstance();
        // Button 2 is the middle button. Creative is excluded so the game's own pick-block still
        // gets the click.
        if (event.button() != 2 || tweaks == null || !tweaks.middleSort() || hoveredSlot == null
                || mc.player == null || mc.player.isCreative()) return;
        // Only a sort that reports success consumes the click; otherwise the normal click handling
        // goes on.
        if (tweaks.sort(menu, hoveredSlot)) cir.setReturnValue(true);
    }

    // Shift-drag quick-moves each stack passed over, once a slot; Legit waits for the click throttle.
    @Inject(method = "mouseDragged", at = @At("HEAD"))
    private void temple$shiftDrag(MouseButtonEvent event, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        InventoryTweaks tweaks = InventoryTweaks.active();
        Minecraft mc = Minecraft.getInstance();
        // Only a drag with button 1 while shift is held, over a non-empty slot other than the one
        // just moved, acts.
        if (event.button() != 1 || tweaks == null || !tweaks.shiftDrag() || !mc.hasShiftDown() || mc.gameMode == null
                || hoveredSlot == null || hoveredSlot == temple$dragged || !hoveredSlot.hasItem()) return;
        boolean legit = Boolean.TRUE.equals(tweaks.setting("Legit").get());
        // When the throttle is not ready the slot is not recorded, so the next drag event over it
        // tries again.
        if (legit && !LegitInv.ready()) return;
        temple$dragged = hoveredSlot;
        // Sends a QUICK_MOVE on the slot's menu index, the same action as a shift-click, with
        // button 0.
        mc.gameMode.handleContainerInput(menu.containerId, hoveredSlot.index, 0, ContainerInput.QUICK_MOVE, mc.player);
        // Tells LegitInv a click was just made, so its throttle counts from this one.
        if (legit) LegitInv.clicked();
    }
}
