package nz.telnevio.client.util;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Smoothed aim for auto-aim modules.
 *
 * <p>Modules request a target each tick; every rendered frame the camera eases toward the target's
 * interpolated point, with the turn per frame limited by {@code maxPerTick} scaled to frame time.
 */
public final class AimSmoother {
	private static LivingEntity target;
	private static Function<LivingEntity, Vec3> point;

	/** Fixed point to track instead of a tracked entity. */
	private static Vec3 spot;
	private static float maxPerTick;
	private static float smoothing;
	private static int expires;
	private static long last;

	private static Object lastKey;
	private static float lastWantYaw;
	private static float lastWantPitch;

	private AimSmoother() {
	}

	/** Starts tracking {@code entity}. Call from the module's tick; the frame is applied by {@link #frame()}. */
	public static void aim(LocalPlayer player, LivingEntity entity, Function<LivingEntity, Vec3> point,
						   float maxPerTick, float smoothing) {
		AimSmoother.target = entity;
		AimSmoother.point = point;
		spot = null;
		AimSmoother.maxPerTick = maxPerTick;
		AimSmoother.smoothing = Mth.clamp(smoothing, 0f, 1f);
		expires = player.tickCount + 2;
	}

	/** Starts tracking a fixed world point instead of a tracked entity. */
	public static void look(LocalPlayer player, Vec3 target, float maxPerTick, float smoothing) {
		AimSmoother.target = null;
		AimSmoother.point = null;
		spot = target;
		AimSmoother.maxPerTick = maxPerTick;
		AimSmoother.smoothing = Mth.clamp(smoothing, 0f, 1f);
		expires = player.tickCount + 2;
	}

	/** The angular distance between the current view and the direction to {@code point}. */
	public static float offBy(LocalPlayer player, Vec3 point) {
		float[] want = Rotations.toward(player.getEyePosition(), point, player.getYRot());
		return Rotations.angle(player.getYRot(), player.getXRot(), want[0], want[1]);
	}

	/** Called every rendered frame; does nothing when no module has asked for aim recently. */
	public static void frame() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		long now = System.nanoTime();
		float dt = last == 0L ? 0f : Math.min(0.05f, (now - last) / 1e9f);
		last = now;

		boolean live = target != null && point != null && !target.isRemoved();
		if (player == null || (!live && spot == null) || player.tickCount > expires
			|| mc.gui.screen() != null || DetachedCamera.freecam()) {
			target = null;
			spot = null;
			lastKey = null;
			return;
		}
		if (dt <= 0f) {
			return;
		}

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 goal = live
			? point.apply(target).add(target.getPosition(partial).subtract(target.position()))
			: spot;

		float yaw = player.getYRot();
		float pitch = player.getXRot();
		float[] want = Rotations.toward(player.getEyePosition(partial), goal, yaw);

		// Exponential approach: lower smoothing means higher power and faster convergence.
		float power = 28f - 22f * smoothing;
		float response = 1f - (float) Math.exp(-power * dt);
		float turnCap = maxPerTick * 20f * dt;

		// While the key stays the same, the movement of the wanted angles since the last frame is
		// followed directly; a new key starts without that carried-over motion.
		Object key = live ? target : spot;
		float ffYaw = 0f;
		float ffPitch = 0f;
		if (key == lastKey || (key != null && key.equals(lastKey))) {
			ffYaw = Mth.wrapDegrees(want[0] - lastWantYaw);
			ffPitch = want[1] - lastWantPitch;
		}
		lastKey = key;
		lastWantYaw = want[0];
		lastWantPitch = want[1];

		// The follow turn and the easing turn are each limited to the per-frame budget.
		float[] ff = capTurn(ffYaw, ffPitch, turnCap);
		float[] st = capTurn(
			(want[0] - yaw - ff[0]) * response,
			(want[1] - pitch - ff[1]) * response,
			turnCap);
		float dYaw = ff[0] + st[0];
		float newPitch = Mth.clamp(pitch + (ff[1] + st[1]), -90f, 90f);
		float dPitch = newPitch - pitch;
		player.setYRot(yaw + dYaw);
		player.setXRot(newPitch);
		player.yRotO += dYaw;
		player.xRotO += dPitch;
	}

	/** Scales a turn vector down to {@code cap}, preserving its direction. */
	private static float[] capTurn(float yaw, float pitch, float cap) {
		float len = (float) Math.sqrt(yaw * yaw + pitch * pitch);
		if (len <= cap || len < 1e-6f) {
			return new float[] {yaw, pitch};
		}
		float f = cap / len;
		return new float[] {yaw * f, pitch * f};
	}
}
