package nz.telnevio.client.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Which of the game's own effects a Temple effect stands in for, asked by the mixins that drop or
 * resize them. No effect in this client replaces the totem animation, the death poof, the corpse or
 * the block-break particles, so each answer keeps the game's own.
 */
public final class VanillaFx {
	private VanillaFx() {
	}

	/** Size of the totem on screen as it pops; 1 keeps it, 0 or less hides it. */
	public static float screenTotemScale() {
		return 1.0F;
	}

	/** Whether this entity's death poof is drawn by a Temple effect instead. */
	public static boolean replacesPoof(LivingEntity entity) {
		return false;
	}

	/** Whether this dead entity's body is hidden for a Temple effect. */
	public static boolean hidesCorpse(Entity entity) {
		return false;
	}

	/** Whether the block broken at {@code pos} bursts in a Temple effect instead. */
	public static boolean replacesBreakParticles(BlockPos pos) {
		return false;
	}

	/** Whether the mining cracks and their particles are hidden for a Temple effect. */
	public static boolean hidesVanillaCracks() {
		return false;
	}
}
