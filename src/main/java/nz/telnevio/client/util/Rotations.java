package nz.telnevio.client.util;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.util.RotationPriority;

/**
 * Head rotation: the angle math shared by the aiming modules, the rotation a module asks the
 * server to see on the next movement packet ({@link #request}, applied by the rotation mixin) and
 * the rotation last sent to the server.
 */
public final class Rotations {
	/** The request waiting for the next movement packet, and who holds it. */
	private static boolean pending;
	private static RotationPriority holder;
	private static float requestedYaw;
	private static float requestedPitch;
	/** Whether movement follows the requested yaw (see {@link MoveFix}); kept until a send goes without a request. */
	private static boolean movementFix;

	/** The rotation last sent to the server, NaN before any. */
	private static float serverYaw = Float.NaN;
	private static float serverPitch = Float.NaN;

	private Rotations() {
	}

	/** Yaw and pitch that look from {@code from} to {@code to}. */
	public static float[] toward(Vec3 from, Vec3 to) {
		Vec3 d = to.subtract(from);
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		return new float[] {yawOf(d), Mth.clamp(pitch, -90f, 90f)};
	}

	/** As {@link #toward(Vec3, Vec3)}, with the yaw taken within half a turn of {@code nearYaw}. */
	public static float[] toward(Vec3 from, Vec3 to, float nearYaw) {
		float[] look = toward(from, to);
		look[0] = nearYaw + Mth.wrapDegrees(look[0] - nearYaw);
		return look;
	}

	/** The yaw a direction points along. */
	public static float yawOf(Vec3 direction) {
		return (float) Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90f;
	}

	/** Angular distance between two rotations, in degrees. */
	public static float angle(float yaw, float pitch, float toYaw, float toPitch) {
		float dy = Mth.wrapDegrees(toYaw - yaw);
		float dp = toPitch - pitch;
		return (float) Math.sqrt(dy * dy + dp * dp);
	}

	/** One turn from a rotation toward another, at most {@code max} degrees, along the straight path. */
	public static float[] step(float yaw, float pitch, float toYaw, float toPitch, float max) {
		float dy = Mth.wrapDegrees(toYaw - yaw);
		float dp = toPitch - pitch;
		float angle = (float) Math.sqrt(dy * dy + dp * dp);
		float k = angle <= max || angle < 1.0e-6f ? 1f : max / angle;
		return new float[] {yaw + dy * k, Mth.clamp(pitch + dp * k, -90f, 90f)};
	}

	/**
	 * Asks for the server to see this rotation on the next movement packet. A request that does not
	 * outrank the one already waiting is dropped.
	 */
	public static void request(float yaw, float pitch, RotationPriority priority, boolean movementFix) {
		if (pending && !priority.outranks(holder)) return;
		pending = true;
		holder = priority;
		requestedYaw = yaw;
		requestedPitch = Mth.clamp(pitch, -90f, 90f);
		Rotations.movementFix = movementFix;
	}

	public static float requestedYaw() {
		return requestedYaw;
	}

	public static float requestedPitch() {
		return requestedPitch;
	}

	/** Takes the waiting request for the packet being sent; whether there was one. */
	public static boolean consume() {
		boolean had = pending;
		pending = false;
		holder = null;
		if (!had) movementFix = false;
		return had;
	}

	/** Whether movement is applied along the requested yaw. */
	public static boolean movementFixed() {
		return movementFix;
	}

	/** Records the rotation the server was sent. */
	public static void sent(float yaw, float pitch) {
		serverYaw = yaw;
		serverPitch = pitch;
	}

	/** The yaw the server last saw, or the player's own before anything was sent. */
	public static float serverYaw(LocalPlayer player) {
		return Float.isNaN(serverYaw) ? player.getYRot() : serverYaw;
	}

	public static float serverPitch(LocalPlayer player) {
		return Float.isNaN(serverPitch) ? player.getXRot() : serverPitch;
	}

	/**
	 * The whole turns to add to {@code yaw} so it lies within half a turn of the yaw last sent,
	 * so a real rotation sent after silent ones does not look like a spin.
	 */
	public static float wholeTurns(float yaw) {
		if (Float.isNaN(serverYaw)) return 0f;
		return Math.round((serverYaw - yaw) / 360f) * 360f;
	}

	/** Turns the player's own pitch; {@code smooth} keeps the previous pitch so the frame eases into it. */
	public static void setPitch(LocalPlayer player, float pitch, boolean smooth) {
		player.setXRot(Mth.clamp(pitch, -90f, 90f));
		if (!smooth) player.xRotO = player.getXRot();
	}

	/** Runs {@code action} with the player facing yaw and pitch, told to the server first, then turns back. */
	public static void facing(LocalPlayer player, float yaw, float pitch, Runnable action) {
		float realYaw = player.getYRot();
		float realPitch = player.getXRot();
		player.connection.send(new ServerboundMovePlayerPacket.Rot(yaw, pitch, player.onGround(), player.horizontalCollision));
		sent(yaw, pitch);
		player.setYRot(yaw);
		player.setXRot(pitch);
		try {
			action.run();
		} finally {
			player.setYRot(realYaw);
			player.setXRot(realPitch);
		}
	}

	/** Forgets the request and the sent rotation, as when leaving a server. */
	public static void reset() {
		pending = false;
		holder = null;
		movementFix = false;
		serverYaw = Float.NaN;
		serverPitch = Float.NaN;
	}
}
