package nz.telnevio.client.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

/** Explosion damage to an entity, worked out as the server does. */
public final class Blast {
	private Blast() {
	}

	/**
	 * What an explosion of {@code power} at {@code epicentre} deals to {@code entity} after its
	 * armour: it reaches twice the power in blocks, falls off with distance and with how much of
	 * the entity the blast can see.
	 */
	public static float damage(LivingEntity entity, Vec3 epicentre, float power) {
		double radius = power * 2.0;
		double distance = Math.sqrt(entity.distanceToSqr(epicentre)) / radius;
		if (distance > 1.0) return 0f;
		double impact = (1.0 - distance) * ServerExplosion.getSeenPercent(epicentre, entity);
		float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * radius + 1.0);
		// Armour, as a melee hit: toughness lets less of it through to big hits.
		float armor = entity.getArmorValue();
		float toughness = (float) entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
		float relief = Mth.clamp(armor - damage / (2 + toughness / 4), armor * 0.2f, 20);
		return damage * (1 - relief / 25);
	}
}
