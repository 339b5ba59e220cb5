package nz.telnevio.client.mixin;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.modules.combat.Velocity;
import nz.telnevio.client.modules.player.FakePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientPacketListener.class)
public abstract class KnockbackMixin {
    @Redirect(method = "handleSetEntityMotion", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ClientboundSetEntityMotionPacket;movement()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 temple$motion(ClientboundSetEntityMotionPacket packet) {
        Vec3 movement = packet.movement();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || packet.id() != player.getId()) return movement;
        return Velocity.knockback(movement, player);
    }

    // Each explosion also hurts the fake player, which the server does not know.
    @Redirect(method = "handleExplosion", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/game/ClientboundExplodePacket;playerKnockback()Ljava/util/Optional;"))
    private Optional<Vec3> temple$explosion(ClientboundExplodePacket packet) {
        FakePlayer fake = FakePlayer.active();
        if (fake != null) fake.explosion(packet.center(), packet.radius());
        return packet.playerKnockback().map(Velocity::explosion);
    }
}
