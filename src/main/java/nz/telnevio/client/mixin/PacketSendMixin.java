package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

import nz.telnevio.client.modules.movement.Blink;
import nz.telnevio.client.modules.movement.NoFall;
import nz.telnevio.client.modules.player.InventoryTweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class PacketSendMixin {
    // Blink keeps movement packets back; those that go out pass No Fall first.
    // XCarry never tells the server the player's own inventory was closed.
    @Inject(method = "send", at = @At("HEAD"), cancellable = true)
    private void temple$send(Packet<?> packet, CallbackInfo ci) {
        if (Blink.hold(packet) || packet instanceof ServerboundContainerClosePacket close && close.getContainerId() == 0
                && InventoryTweaks.active() != null && InventoryTweaks.active().xcarry()) {
            ci.cancel();
            return;
        }
        NoFall.outgoing(packet);
    }
}
