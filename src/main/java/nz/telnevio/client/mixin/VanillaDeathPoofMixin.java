/*
 * Cancels the particle poof a living entity makes on death, when VanillaFx replaces it for that
 * entity.
 */
package nz.telnevio.client.mixin;

import net.minecraft.world.entity.LivingEntity;

import nz.telnevio.client.util.VanillaFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class VanillaDeathPoofMixin {

    @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
    private void temple$noDeathPoof(CallbackInfo ci) {
        // The side check keeps server-side calls untouched, so only the client's copy of the
        // entity loses its poof.
        if (((LivingEntity) (Object) this).level().isClientSide()
                && VanillaFx.replacesPoof((LivingEntity) (Object) this)) ci.cancel();
    }
}
