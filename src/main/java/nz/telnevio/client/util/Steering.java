package nz.telnevio.client.util;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the player along a world direction by pressing the movement keys nearest to it, for
 * helpers that move the player for a while. {@link #direction} tells movement modules the path
 * being followed.
 */
public final class Steering {
	private static Vec3 direction;
	/** The player tick after which the steer has lapsed. */
	private static int until;

	private Steering() {
	}

	/** Steers this tick toward the horizontal unit vector {@code direction}, sprinting if asked. */
	public static void steer(LocalPlayer player, Vec3 direction, boolean sprint) {
		Steering.direction = direction;
		until = player.tickCount + 1;
		// The key direction in the player's frame: forward along the yaw, left a quarter turn
		// round from it, as Motion.wishDirection reads them back.
		double rads = Math.toRadians(player.getYRot());
		double forward = -direction.x * Math.sin(rads) + direction.z * Math.cos(rads);
		double left = direction.x * Math.cos(rads) + direction.z * Math.sin(rads);
		Options o = Minecraft.getInstance().options;
		// A key is held when its axis is within 67.5 degrees of the direction, giving eight ways.
		double edge = Math.sin(Math.toRadians(22.5));
		drive(o.keyUp, forward > edge);
		drive(o.keyDown, forward < -edge);
		drive(o.keyLeft, left > edge);
		drive(o.keyRight, left < -edge);
		if (sprint && forward > edge) Keys.press(o.keySprint, 2);
	}

	private static void drive(KeyMapping key, boolean down) {
		if (down) Keys.press(key, 2);
		else Keys.release(key);
	}

	/** Jumps once, as when the way is blocked. */
	public static void requestJump() {
		Keys.press(Minecraft.getInstance().options.keyJump, 1);
	}

	/** Stops steering and lets go of the keys. */
	public static void stop() {
		if (direction == null) return;
		direction = null;
		Options o = Minecraft.getInstance().options;
		Keys.release(o.keyUp);
		Keys.release(o.keyDown);
		Keys.release(o.keyLeft);
		Keys.release(o.keyRight);
	}

	/** The direction being steered for this player, or null when nothing steers. */
	public static Vec3 direction(LocalPlayer player) {
		return direction != null && player.tickCount <= until ? direction : null;
	}
}
