/*
 * Scales the millisecond clock the glint texture animation reads, which gives Glint Color control
 * over how fast the glint slides.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.rendertype.TextureTransform;

import nz.telnevio.client.modules.render.GlintColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TextureTransform.class)
public abstract class GlintTexturingMixin {
    // Glint Color's Speed scales the clock the glint's texture slides by.
    @ModifyExpressionValue(method = "setupGlintTexturing", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;getMillis()J"))
    private static long temple$speed(long millis) {
        GlintColor glint = GlintColor.active();
        // Scaling the clock itself rescales the whole timeline, so a factor of 0.5 slides the
        // glint at half speed. The cast to long drops the fraction.
        return glint == null ? millis : (long) (millis * glint.speedFactor());
    }
}
