// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** An explosion of the given radius (its power), with the knockback it gives the player, if any. */
public record ClientboundExplodePacket(Vec3 center, float radius, Optional<Vec3> playerKnockback) implements Packet<Object> {
}
