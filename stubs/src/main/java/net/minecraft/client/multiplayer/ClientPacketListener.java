// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The connection to the server: records what is sent, and applies what the server sends to the level. */
public class ClientPacketListener {
    /** Every packet sent, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    /**
     * Only appended to sent in this stub; the real listener writes the packet to the server
     * connection.
     */
    public void send(Packet<?> packet) { sent.add(packet); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }
    public void addPlayerInfo(PlayerInfo info) { playerInfo.put(info.getProfile().id(), info); }

    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        if (packet.entity() instanceof LivingEntity living) living.hurtTime = living.hurtDuration;
    }

    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        if (packet.entity() instanceof LivingEntity living) living.handleEntityEvent(packet.eventId());
    }

    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(packet.id());
        if (entity != null) entity.setDeltaMovement(packet.movement());
    }

    /**
     * This stub only adds the knockback; the real handler also plays the explosion's sound and
     * particles.
     */
    public void handleExplosion(ClientboundExplodePacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 push = packet.playerKnockback().orElse(null);
        if (player != null && push != null) player.setDeltaMovement(player.getDeltaMovement().add(push));
    }
}
