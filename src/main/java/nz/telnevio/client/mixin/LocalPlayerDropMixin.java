package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

import nz.telnevio.client.modules.player.InventoryTweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class LocalPlayerDropMixin {
    // Blocks dropping a valuable main-hand item while protection is on.
    @Inject(method = "dropItem", at = @At("HEAD"), cancellable = true)
    private void temple$protectDrop(LocalPlayer player, boolean dropStack, CallbackInfo ci) {
        if (protects(player)) ci.cancel();
    }

    private static boolean protects(LocalPlayer player) {
        InventoryTweaks tweaks = InventoryTweaks.active();
        return tweaks != null && tweaks.protect() && InventoryTweaks.valuable(player.getMainHandItem());
    }
}
