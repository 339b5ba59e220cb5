/*
 * Suppresses vanilla block-break and mining particles before they spawn, whenever VanillaFx says
 * they are replaced or hidden.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import nz.telnevio.client.util.VanillaFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class VanillaBreakParticlesMixin {

    @Inject(method = "addDestroyBlockEffect", at = @At("HEAD"), cancellable = true)
    private void temple$noBreakParticles(BlockPos pos, BlockState state, CallbackInfo ci) {
        // Decided per block position, so vanilla destroy effects still play wherever VanillaFx
        // does not replace them.
        if (VanillaFx.replacesBreakParticles(pos)) ci.cancel();
    }

    @Inject(method = "addBreakingParticles", at = @At("HEAD"), cancellable = true)
    private void temple$noMiningParticles(CallbackInfo ci) {
        // Unlike the break check, this one ignores the block being mined and depends only on the
        // global VanillaFx setting.
        if (VanillaFx.hidesVanillaCracks()) ci.cancel();
    }
}
