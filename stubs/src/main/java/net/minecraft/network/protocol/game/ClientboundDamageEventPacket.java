// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** An entity took damage from a source. */
public record ClientboundDamageEventPacket(Entity entity, DamageSource source) implements Packet<Object> {
}
