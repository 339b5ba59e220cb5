// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** A player action such as starting to sprint. */
public record ServerboundPlayerCommandPacket(Entity entity, Action action) implements Packet<Object> {
    public enum Action { START_SPRINTING, STOP_SPRINTING }
}
