/*
 * Scales the glint strength passed into the global settings uniform update by the Glint Color
 * module's factor.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.renderer.GlobalSettingsUniform;

import nz.telnevio.client.modules.render.GlintColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GlobalSettingsUniform.class)
public abstract class GlintStrengthMixin {
    // Glint Color's Strength on top of the game's Glint Strength setting.
    @ModifyVariable(method = "update", at = @At("HEAD"), argsOnly = true)
    private double temple$strength(double glintStrength) {
        GlintColor glint = GlintColor.active();
        // Without the module the game's value passes through unchanged; with it, a strength of
        // 0.75 and a factor of 2 give 1.5.
        return glint == null ? glintStrength : glintStrength * glint.strengthFactor();
    }
}
