package nz.telnevio.client.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import nz.telnevio.client.modules.combat.Criticals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class SprintHoldMixin {
    // The local player does not start sprinting while Criticals holds a hit for the fall.
    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void temple$holdSprint(boolean sprinting, CallbackInfo ci) {
        if (sprinting && (Object) this instanceof LocalPlayer && Criticals.suppressSprint()) ci.cancel();
    }
}
