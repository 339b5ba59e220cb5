package nz.telnevio.client.util;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.setting.EntitySelection;
import nz.telnevio.util.TargetRules;

/** Which live entities a combat module may pick, through {@link TargetRules} over their captured state. */
public final class TargetFilter {
	/** How the distance to a candidate is measured. */
	public enum Distance {
		/** From the player's eyes to the entity's position (its feet). */
		EYE_TO_POSITION
	}

	private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

	private final TargetRules rules;

	private TargetFilter(TargetRules rules) {
		this.rules = rules;
	}

	/** Entities whose type is selected in {@code types}. */
	public static TargetFilter of(EntitySelection types) {
		return new TargetFilter(new TargetRules(types::has));
	}

	/** Players only. */
	public static TargetFilter players() {
		return new TargetFilter(new TargetRules("minecraft:player"::equals));
	}

	public TargetFilter ignoreFriends(BooleanSupplier v) { rules.ignoreFriends(v); return this; }
	public TargetFilter ignoreInvisible(BooleanSupplier v) { rules.ignoreInvisible(v); return this; }
	public TargetFilter ignoreNaked(BooleanSupplier v) { rules.ignoreNaked(v); return this; }
	public TargetFilter ignoreNew(IntSupplier v) { rules.ignoreNew(v); return this; }

	/** Whether {@code entity} is a living target other than the player. */
	public boolean accepts(LocalPlayer player, LivingEntity entity) {
		if (entity == player || !entity.isAlive()) return false;
		boolean isPlayer = entity instanceof Player;
		// Creative and spectator players can't be hurt.
		boolean untouchable = entity instanceof Player p && (p.isCreative() || p.isSpectator());
		boolean naked = true;
		for (EquipmentSlot slot : ARMOR) naked &= entity.getItemBySlot(slot).isEmpty();
		return rules.accepts(new TargetRules.Candidate(Entities.id(entity), isPlayer, untouchable,
			entity.isInvisible(), Friends.isFriend(entity), naked, entity.tickCount));
	}

	/** The nearest accepted entity within {@code range}, or null. */
	public LivingEntity nearest(LocalPlayer player, double range, Distance distance) {
		Vec3 eye = player.getEyePosition();
		LivingEntity best = null;
		double bestSq = range * range;
		for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
			if (!(entity instanceof LivingEntity living)) continue;
			double sq = living.position().distanceToSqr(eye);
			if (sq <= bestSq && accepts(player, living)) {
				best = living;
				bestSq = sq;
			}
		}
		return best;
	}
}
