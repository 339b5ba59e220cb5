package nz.telnevio.client.util;

import java.util.List;
import java.util.Set;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.module.ModuleManager;

/**
 * Movement module roles. Modules in the same conflict set fight over the player's movement, so only
 * one of each set can be on: turning one on turns the others off (with a notification).
 */
public final class MovementProfiles {
	private MovementProfiles() {
	}

	/** The movers that conflict; only the most recently enabled one of each set stays on. */
	private static final List<Set<String>> CONFLICTS = List.of(
		Set.of("Fly", "Glide", "High Jump")
	);

	/** Core movement modules. */
	private static final Set<String> CORE = Set.of("Parkour", "Step", "Speed", "Fly");

	public static boolean core(nz.telnevio.module.Module module) {
		return CORE.contains(module.name());
	}

	public static void register(ModuleManager manager) {
		manager.addToggleListener(module -> {
			if (!module.isEnabled()) {
				return;
			}
			for (Set<String> set : CONFLICTS) {
				if (!set.contains(module.name())) {
					continue;
				}
				for (nz.telnevio.module.Module other : manager.all()) {
					if (other == module || !set.contains(other.name()) || !other.isEnabled()) {
						continue;
					}
					other.setEnabled(false);
					if (TempleNzClient.notifications() != null) {
						TempleNzClient.notifications().info(other.name() + " turned off",
							"It fights " + module.name() + " over your movement; only one can run at a time.");
					}
				}
			}
		});
	}
}
