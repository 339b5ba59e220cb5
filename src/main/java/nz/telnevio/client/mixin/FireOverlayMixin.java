/*
 * Hides or lowers the first-person fire overlay according to CleanView.fireDrop. A negative value
 * skips the draw, a positive one moves the pose down by that amount for the draw, and zero leaves
 * it alone. The TAIL hook undoes the move, since the pose belongs to the caller and would
 * otherwise stay shifted.
 */
package nz.telnevio.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import nz.telnevio.client.modules.render.CleanView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class FireOverlayMixin {
    // Hidden fire is skipped; low fire is moved down for the draw and the pose put back after it.
    @Inject(method = "renderFire", at = @At("HEAD"), cancellable = true)
    private void temple$lowerFire(PoseStack pose, SubmitNodeCollector collector, TextureAtlasSprite sprite, CallbackInfo ci) {
        float drop = CleanView.fireDrop();
        if (drop < 0) ci.cancel();
        else if (drop > 0) pose.translate(0, -drop, 0);
    }

    @Inject(method = "renderFire", at = @At("TAIL"))
    private void temple$restoreFire(PoseStack pose, SubmitNodeCollector collector, TextureAtlasSprite sprite, CallbackInfo ci) {
        // The drop is read again rather than stored, so it must not change between head and tail,
        // or the pose would not return to where it was.
        float drop = CleanView.fireDrop();
        if (drop > 0) pose.translate(0, drop, 0);
    }
}
