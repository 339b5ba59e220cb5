/*
 * Makes the local player report sneaking whenever the detached camera says the body should, on top
 * of the real key state.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.player.LocalPlayer;

import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LocalPlayer.class)
public abstract class FreecamBodyMixin {
    // The body stays crouched while freecam holds the camera.
    @ModifyReturnValue(method = "isShiftKeyDown", at = @At("RETURN"))
    private boolean temple$staySneaking(boolean sneaking) {
        // The OR keeps a real sneak intact: this hook can only add sneaking, never clear it.
        return sneaking || DetachedCamera.bodySneaking();
    }
}
