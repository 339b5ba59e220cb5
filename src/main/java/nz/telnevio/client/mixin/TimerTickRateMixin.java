package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.modules.movement.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class TimerTickRateMixin {
    @Inject(method = "getTickTargetMillis", at = @At("RETURN"), cancellable = true)
    private void temple$timer(float tickRate, CallbackInfoReturnable<Float> ci) {
        float speed = Timer.speed();
        if (speed != 1.0F) ci.setReturnValue(ci.getReturnValue() / speed);
    }
}
