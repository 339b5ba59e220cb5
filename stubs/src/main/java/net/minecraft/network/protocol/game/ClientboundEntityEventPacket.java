// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.multiplayer.ClientLevel;

/** An entity event (death, totem, ...) by its id. */
public record ClientboundEntityEventPacket(Entity entity, byte eventId) implements Packet<Object> {
    public byte getEventId() { return eventId; }

    /** The entity in that level, or null when the level doesn't hold it. */
    public Entity getEntity(ClientLevel level) {
        return entity != null && level.getEntity(entity.getId()) == entity ? entity : null;
    }
}
