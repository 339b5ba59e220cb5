// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What dealt damage: a kind, and who caused it (may be null). */
public record DamageSource(String type, Entity causingEntity) {
}
