package nz.telnevio.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraSetupMixin {
    @Shadow private boolean detached;
    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract float getMaxZoom(float distance);

    // While detached the view takes the detached camera's rotation: freecam sits at its own
    // position, free look orbits the player's eyes at its distance. The body stays drawn.
    @Inject(method = "setup", at = @At("TAIL"))
    private void temple$place(Level level, Entity entity, boolean thirdPerson, boolean mirrored, float partialTick, CallbackInfo ci) {
        if (!DetachedCamera.active()) return;
        detached = true;
        float yaw = DetachedCamera.yaw(), pitch = DetachedCamera.pitch();
        setRotation(yaw, pitch);
        if (DetachedCamera.freecam()) setPosition(DetachedCamera.position(partialTick));
        else setPosition(entity.getEyePosition(partialTick)
                .subtract(Vec3.directionFromRotation(pitch, yaw).scale(getMaxZoom(DetachedCamera.distance()))));
    }

    // The third-person camera keeps its full distance through blocks when asked to.
    @Inject(method = "getMaxZoom", at = @At("HEAD"), cancellable = true)
    private void temple$throughWalls(float distance, CallbackInfoReturnable<Float> cir) {
        if (DetachedCamera.throughWalls()) cir.setReturnValue(distance);
    }
}
