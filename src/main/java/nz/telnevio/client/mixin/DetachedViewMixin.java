/*
 * Passes every field of view the game renderer returns through Zoom, and lets the detached camera
 * skip drawing the first-person hand.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.GameRenderer;

import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class DetachedViewMixin {
    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float temple$zoom(float fov) {
        // Zoom.fov receives the vanilla value and returns the one the renderer uses.
        return Zoom.fov(fov);
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void temple$hideHand(CallbackInfo ci) {
        // Cancelled at HEAD, so no hand or held item is drawn this frame.
        if (DetachedCamera.handHidden()) ci.cancel();
    }
}
