/*
 * Each tick, while the offhand item's path contains "shield", finds the nearest player within
 * range and holds the use key while one exists. In legit mode a target is dropped when out of
 * sight, not facing you or while attack is held, and the key is only pressed once a reaction
 * cooldown, started when a target first appears, has run out. Disabling releases the use key so it
 * is not left held.
 */
package nz.telnevio.client.modules.combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import nz.telnevio.client.util.Human;
import nz.telnevio.client.util.Inv;
import nz.telnevio.client.util.Keys;
import nz.telnevio.client.util.TargetFilter;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.util.TickCooldown;

/**
 * Raises your shield while an enemy is close, like holding block yourself. Holds the
 * use key, so it needs a shield in your offhand.
 */
public final class AutoBlock extends nz.telnevio.module.Module {
	private final NumberSetting range;
	private final BoolSetting ignoreFriends;
	private final BoolSetting legit;

	private final TargetFilter enemies;
	private final TickCooldown reaction = new TickCooldown();
	/**
	 * True from the tick a target first appears until it is lost, so the reaction delay starts
	 * once per encounter instead of restarting every tick.
	 */
	private boolean reacting;

	public AutoBlock() {
		super("Auto Block", Category.COMBAT, "Raises your shield when an enemy gets close. Requires a shield in your offhand.");
		legit = add(new BoolSetting("Legit", false)
			.describe("Only blocks after a human reaction delay, only against visible enemies facing you, and lowers the shield while you attack."));
		range = add(new NumberSetting("Range", 4.0, 2.0, 6.0, 0.1, " m")
			.describe("Block when an enemy is closer than this."));
		ignoreFriends = add(new BoolSetting("Ignore friends", true).describe("Do not block for friends."));
		enemies = TargetFilter.players().ignoreFriends(ignoreFriends::get);
		on(TickEvent.class, event -> tick());
	}

	private void tick() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// The cooldown ticks before the player check, so it keeps counting down even while there
		// is no player.
		reaction.tick();
		if (player == null) return;

		boolean shield = Inv.pathContains(player.getOffhandItem(), "shield");
		LivingEntity target = shield ? enemies.nearest(player, range.get(), TargetFilter.Distance.EYE_TO_POSITION) : null;

		if (legit.get()) {
			// Drop the target when it is out of sight, not facing you, or while you attack.
			if (target != null && (!player.hasLineOfSight(target) || !facingYou(target, player)
				|| mc.options.keyAttack.isDown())) {
				target = null;
			}
			if (target == null) {
				reacting = false;
			} else if (!reacting) {
				reacting = true;
				reaction.startMillis(Human.reactionMs());
			}
			Keys.set(mc.options.keyUse, target != null && reaction.ready());
			return;
		}
		Keys.set(mc.options.keyUse, target != null);
	}

	/** Whether {@code entity} is roughly facing {@code player}. */
	private static boolean facingYou(LivingEntity entity, LocalPlayer player) {
		// Dot product of the entity's look direction with the unit vector toward your eyes; above
		// 0.5 means within about 60 degrees, and looking straight at you gives 1.
		return entity.getLookAngle().dot(player.getEyePosition().subtract(entity.getEyePosition()).normalize()) > 0.5;
	}

	@Override
	protected void onDisable() {
		Keys.release(Minecraft.getInstance().options.keyUse);
	}
}
