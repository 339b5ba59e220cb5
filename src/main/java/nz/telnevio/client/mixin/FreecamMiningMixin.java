/*
 * Stops block breaking on the client while the detached camera reports that mining is blocked.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class FreecamMiningMixin {
    // No block is started or carried on while freecam blocks mining.
    @Inject(method = {"startDestroyBlock", "continueDestroyBlock"}, at = @At("HEAD"), cancellable = true)
    private void temple$noMining(CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD skips the whole body of both methods, so no break is started or
        // advanced.
        if (DetachedCamera.blocksMining()) cir.setReturnValue(false);
    }
}
