/*
 * Makes the server's new-collision check report no collision for non-player entities whose
 * noPhysics flag is set, so their moves are not treated as clipping into blocks. Players always go
 * through the vanilla check.
 */
package nz.telnevio.client.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class VehicleNoclipMixin {

    @Inject(method = "isEntityCollidingWithAnythingNew", at = @At("HEAD"), cancellable = true)
    private void temple$vehicleNoclip(LevelReader level, Entity entity, AABB box, double x, double y, double z,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning false means no new collision; any other entity falls through to vanilla.
        if (entity.noPhysics && !(entity instanceof Player))
            cir.setReturnValue(false);
    }
}
