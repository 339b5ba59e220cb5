package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import nz.telnevio.client.util.TotemTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class TotemPopMixin {
    // At the tail, so only the pass on the client thread counts, with the entity in the world.
    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void temple$countTotem(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        TotemTracker.handle(packet);
    }
}
