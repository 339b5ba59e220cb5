/*
 * Shrinks or hides the totem-of-undying pop-up drawn over the screen by the factor
 * VanillaFx.screenTotemScale gives, while other activation items keep their vanilla size. One hook
 * skips the whole animation when that factor is zero or below. The other multiplies each pose
 * scale call inside the animation by the same factor.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nz.telnevio.client.util.VanillaFx;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class TotemScreenMixin {

    @Inject(method = "renderItemActivationAnimation", at = @At("HEAD"), cancellable = true)
    private void temple$hideTotem(PlayerRenderState state, PoseStack pose, float partialTick,
            SubmitNodeCollector collector, CallbackInfo ci) {
        // A factor of zero or less would draw nothing, so the animation is cancelled outright;
        // non-totem items get 1 and always pass.
        if (temple$scale(temple$item(state)) <= 0.0F) ci.cancel();
    }

    @WrapOperation(method = "renderItemActivationAnimation",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V"))
    private void temple$sizeTotem(PoseStack pose, float x, float y, float z, Operation<Void> original,
            PlayerRenderState state, PoseStack ignored, float partialTick, SubmitNodeCollector collector) {
        // All three axes get the same multiplier, so a vanilla scale of (2, 2, 2) with a factor of
        // 0.5 becomes (1, 1, 1); a factor of 1 leaves the call unchanged.
        float multiplier = temple$scale(temple$item(state));
        original.call(pose, x * multiplier, y * multiplier, z * multiplier);
    }

    private static @Nullable ItemStack temple$item(PlayerRenderState state) {
        // Null when no item activation is in progress, which temple$scale treats as factor 1.
        return state.itemActivation == null ? null : state.itemActivation.item;
    }

    private static float temple$scale(@Nullable ItemStack stack) {
        return stack != null && stack.is(Items.TOTEM_OF_UNDYING) ? VanillaFx.screenTotemScale() : 1.0F;
    }
}
