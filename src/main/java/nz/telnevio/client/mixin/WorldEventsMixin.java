package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import nz.telnevio.client.util.WorldEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class WorldEventsMixin {
    // Every block the client world changes passes here on its way to the renderer.
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void temple$blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        WorldEvents.blockChanged(pos, oldState, newState);
    }
}
