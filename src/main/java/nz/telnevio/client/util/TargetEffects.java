package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** The effects the client knows an entity has, as the target card shows them. */
public final class TargetEffects {
	/**
	 * One effect: its level from 1 (0 when unknown) and the ticks left, -1 when endless or unknown.
	 */
	public record Shown(Holder<MobEffect> effect, int level, int ticks) {
	}

	private TargetEffects() {
	}

	/** The entity's effects, longest lasting first. */
	public static List<Shown> of(LivingEntity entity) {
		List<Shown> shown = new ArrayList<>();
		for (MobEffectInstance e : entity.getActiveEffects()) {
			shown.add(new Shown(e.getEffect(), e.getAmplifier() + 1, e.isInfiniteDuration() ? -1 : e.getDuration()));
		}
		// Endless ones (-1) last.
		shown.sort(Comparator.comparingInt(Shown::ticks).reversed());
		return shown;
	}
}
