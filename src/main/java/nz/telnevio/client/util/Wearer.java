package nz.telnevio.client.util;

import net.minecraft.world.entity.player.Player;

/** The entity that wears your cosmetics as well as you, such as Fake Player's dummy; null for none. */
public final class Wearer {
	private static Player mirror;

	private Wearer() {
	}

	/** Sets the second wearer, or clears it with null. */
	public static void mirror(Player player) {
		mirror = player;
	}
}
