/*
 * Empties the keyboard input after each tick while freecam is on, so the player's body gets no
 * movement from the keys.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import nz.telnevio.client.util.DetachedCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class FreecamInputMixin extends ClientInput {
    // While freecam holds the camera the keys move the camera, so the body is given none.
    @Inject(method = "tick", at = @At("TAIL"))
    private void temple$standStill(CallbackInfo ci) {
        if (!DetachedCamera.freecam()) return;
        // Runs at TAIL, after the game has read the keys, so these empty values overwrite what it
        // set.
        keyPresses = Input.EMPTY;
        // A zero move vector means no forward or sideways movement, matching the empty key
        // presses.
        moveVector = new Vec2(0, 0);
    }
}
