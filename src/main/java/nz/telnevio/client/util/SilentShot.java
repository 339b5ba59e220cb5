package nz.telnevio.client.util;

import java.util.function.Function;

import net.minecraft.client.player.LocalPlayer;

/**
 * The rotation a bow, crossbow or trident is released at without turning the camera: set by the
 * aiming module, read by the shot mixin as the item is used or released.
 */
public final class SilentShot {
	private static Function<LocalPlayer, float[]> aim = player -> null;

	private SilentShot() {
	}

	/** Sets who answers {@link #aim}: {yaw, pitch}, or null to leave the shot alone. */
	public static void setAim(Function<LocalPlayer, float[]> source) {
		aim = source;
	}

	/** The {yaw, pitch} to shoot at, or null. */
	public static float[] aim(LocalPlayer player) {
		return aim.apply(player);
	}
}
