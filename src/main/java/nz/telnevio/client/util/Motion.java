package nz.telnevio.client.util;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

/**
 * Horizontal movement intent read from the player's key state.
 */
public final class Motion {
	private Motion() {
	}

	/** The player's current key state. */
	public static Input keys(LocalPlayer player) {
		return player.input.keyPresses;
	}

	/** Whether any horizontal movement key is currently held. */
	public static boolean movingHorizontally(LocalPlayer player) {
		Input keys = keys(player);
		return keys.forward() || keys.backward() || keys.left() || keys.right();
	}

	/**
	 * The normalized world-space direction the movement keys push toward, relative to the player's
	 * yaw: W follows the yaw, S the opposite, A/D strafe sideways. Zero when the keys cancel out or
	 * none is held.
	 */
	public static Vec3 wishDirection(LocalPlayer player) {
		Input keys = keys(player);
		double fwd = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
		double strafe = (keys.right() ? 1 : 0) - (keys.left() ? 1 : 0);
		if (fwd == 0 && strafe == 0) {
			return Vec3.ZERO;
		}
		float rads = (float) Math.toRadians(player.getYRot());
		double s = Math.sin(rads);
		double c = Math.cos(rads);
		Vec3 wish = new Vec3(-fwd * s - strafe * c, 0, fwd * c - strafe * s);
		return wish.lengthSqr() > 1.0e-6 ? wish.normalize() : Vec3.ZERO;
	}
}
