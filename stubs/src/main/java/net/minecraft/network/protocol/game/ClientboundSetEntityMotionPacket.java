// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** An entity's new velocity. */
public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements Packet<Object> {
}
