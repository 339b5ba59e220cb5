package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.client.util.AimSmoother;
import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseTurnMixin {
    // The mouse is slowed while zoomed. While the camera is detached it turns the view, unless the
    // body follows the view, when it turns the body and the view is kept on it.
    @WrapOperation(method = "turnPlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void temple$turn(LocalPlayer player, double dx, double dy, Operation<Void> original) {
        double scale = Zoom.mouseScale();
        if (!DetachedCamera.active()) original.call(player, dx * scale, dy * scale);
        else if (DetachedCamera.followsPlayer()) {
            original.call(player, dx * scale, dy * scale);
            DetachedCamera.followPlayer();
        } else DetachedCamera.turn(dx * scale, dy * scale);
    }

    // Once a frame, before the mouse turns the player, the aim modules ease the camera on.
    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void temple$aim(double movementTime, CallbackInfo ci) {
        AimSmoother.frame();
    }
}
