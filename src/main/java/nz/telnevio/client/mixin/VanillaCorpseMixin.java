/*
 * Stops entity renderers from drawing entities that VanillaFx chooses to hide, by answering
 * shouldRender before vanilla culling runs.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import nz.telnevio.client.util.VanillaFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class VanillaCorpseMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void temple$noCorpse(Entity entity, Frustum frustum, double x, double y, double z, float partialTick,
            CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces false; for entities that are not hidden, vanilla frustum culling
        // decides as usual.
        if (VanillaFx.hidesCorpse(entity)) cir.setReturnValue(false);
    }
}
