/*
 * Lets No Block Interact cancel the client's block-use call before any of it runs.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import nz.telnevio.client.modules.world.NoBlockInteract;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class BlockInteractMixin {
    // No Block Interact keeps the click from the block, so it goes on to the held item.
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void temple$keepFromBlock(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Setting a return value at HEAD cancels useItemOn, so none of its body runs for this
        // click and the caller receives PASS.
        if (NoBlockInteract.blocks(hit)) cir.setReturnValue(InteractionResult.PASS);
    }
}
