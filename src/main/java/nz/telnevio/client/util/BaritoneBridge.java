package nz.telnevio.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Everything Temple does with Baritone goes through here. Baritone is optional, and its API is
 * only ever touched by reflection, so a missing or changed method makes calls fail quietly
 * instead of crashing.
 */
public final class BaritoneBridge {
	/** For each Minecraft version, the Baritone release to install and the SHA-256 of its jar. */
	private static final Map<String, String[]> BUILDS = Map.of(
		"1.21.11", new String[] {"1.17.0", "e6a737f4b603b43a17b00285a788d99e5ce0852897dbae7adc347ecc331efc93"},
		"26.2", new String[] {"1.19.0", "ba1a268856e0caee7f828b6663f26670138d5c348fdb81b8c7859809f73e8d2f"},
		"26.3", new String[] {"1.20.0", "7836a235f37339897425ec303b5c0d7f3cf9d99dbdaa1952240b5099aafd8776"});

	/** Whether Baritone's rotations are turned into gradual steps by {@link #humanize}. */
	private static volatile boolean humanize;

	/** Base turn budget handed to {@code Rotations.step}, in degrees. */
	private static volatile float turnSpeed = 25f;

	/** The last result, reused while the game tick and the requested target are unchanged. */
	private static long lastTick = -1L;
	private static float[] lastOut;
	private static float lastTargetYaw;
	private static float lastTargetPitch;

	private BaritoneBridge() {
	}

	public static boolean installed() {
		return FabricLoader.getInstance().isModLoaded("baritone");
	}

	/** Whether this Minecraft version has a Baritone build pinned, hence whether {@link #install} can. */
	public static boolean supported() {
		return BUILDS.containsKey(SharedConstants.getCurrentVersion().name());
	}

	public static void setHumanize(boolean enabled, float speed) {
		humanize = enabled;
		turnSpeed = speed;
	}

	// --- reflection ---------------------------------------------------------

	private static Object baritone() throws ReflectiveOperationException {
		Object api = Class.forName("baritone.api.BaritoneAPI").getMethod("getProvider").invoke(null);
		return Class.forName("baritone.api.IBaritoneProvider").getMethod("getPrimaryBaritone").invoke(api);
	}

	private static Object call(Object on, String iface, String method) throws ReflectiveOperationException {
		return Class.forName(iface).getMethod(method).invoke(on);
	}

	/** Runs a Baritone command through its command manager. */
	public static boolean command(String text) {
		try {
			Object manager = call(baritone(), "baritone.api.IBaritone", "getCommandManager");
			return (boolean) Class.forName("baritone.api.command.manager.ICommandManager")
				.getMethod("execute", String.class).invoke(manager, text);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return false;
		}
	}

	public static void stop() {
		try {
			call(call(baritone(), "baritone.api.IBaritone", "getPathingBehavior"),
				"baritone.api.behavior.IPathingBehavior", "cancelEverything");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Baritone is absent or unusable.
		}
	}

	/** Whether Baritone is mid-task; any failure counts as not busy. */
	public static boolean busy() {
		try {
			Object baritone = baritone();
			Object pathing = call(baritone, "baritone.api.IBaritone", "getPathingControlManager");
			Optional<?> active = (Optional<?>) call(pathing,
				"baritone.api.pathing.calc.IPathingControlManager", "mostRecentInControl");
			Object behavior = call(baritone, "baritone.api.IBaritone", "getPathingBehavior");
			return active.isPresent()
				|| (boolean) call(behavior, "baritone.api.behavior.IPathingBehavior", "isPathing");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Writes a Baritone setting through the public fields of its {@code Settings} object, converting
	 * numbers to the type of the current value.
	 */
	public static boolean set(String field, Object value) {
		try {
			Object api = Class.forName("baritone.api.BaritoneAPI").getMethod("getSettings").invoke(null);
			Object setting = api.getClass().getField(field).get(api);
			Field slot = setting.getClass().getField("value");
			Object current = slot.get(setting);
			if (current instanceof Integer && value instanceof Number n) {
				value = n.intValue();
			} else if (current instanceof Long && value instanceof Number n) {
				value = n.longValue();
			} else if (current instanceof Float && value instanceof Number n) {
				value = n.floatValue();
			} else if (current instanceof Double && value instanceof Number n) {
				value = n.doubleValue();
			}
			slot.set(setting, value);
			return true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return false;
		}
	}

	// --- rotation humanizing -------------------------------------------------

	/**
	 * Turns a rotation Baritone asked for into one limited step from the server-side rotation, or
	 * {@code null} when humanizing is off or there is no player or level.
	 *
	 * <p>The step budget varies randomly around {@code turnSpeed} and shrinks for small corrections;
	 * steps that do not reach the target get a little noise. The result is computed once per game
	 * tick and target, and repeated calls return a copy of it.
	 */
	public static float[] humanize(float targetYaw, float targetPitch) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (!humanize || player == null || mc.level == null) {
			return null;
		}
		long tick = mc.level.getGameTime();
		if (tick == lastTick && lastOut != null
			&& targetYaw == lastTargetYaw && targetPitch == lastTargetPitch) {
			return lastOut.clone();
		}

		float yaw = Rotations.serverYaw(player);
		float pitch = Rotations.serverPitch(player);
		float ty = yaw + Mth.wrapDegrees(targetYaw - yaw);
		float angle = Rotations.angle(yaw, pitch, ty, targetPitch);

		ThreadLocalRandom rng = ThreadLocalRandom.current();
		float base = turnSpeed * (0.85f + rng.nextFloat() * 0.3f);
		// Small corrections get a proportionally small budget.
		float budget = Math.min(base, Math.max(2.5f, angle * 0.55f + 1.5f));
		float[] step = Rotations.step(yaw, pitch, ty, targetPitch, budget);

		if (angle > budget) {
			step[0] += (float) rng.nextGaussian() * 0.15f;
			step[1] = Mth.clamp(step[1] + (float) rng.nextGaussian() * 0.1f, -90f, 90f);
		}

		lastTick = tick;
		lastTargetYaw = targetYaw;
		lastTargetPitch = targetPitch;
		lastOut = step.clone();
		return step;
	}

	/**
	 * Downloads the Baritone release pinned for this Minecraft version into {@code mods/}.
	 *
	 * @return {@code null} on success, otherwise why it did not install.
	 */
	public static CompletableFuture<String> install() {
		String[] build = BUILDS.get(SharedConstants.getCurrentVersion().name());
		if (build == null) {
			return CompletableFuture.completedFuture(
				"Baritone has no build for Minecraft " + SharedConstants.getCurrentVersion().name() + ".");
		}
		String file = "baritone-unoptimized-fabric-" + build[0] + ".jar";
		URI uri = URI.create("https://github.com/cabaletta/baritone/releases/download/v" + build[0] + "/" + file);
		return CompletableFuture.supplyAsync(() -> {
			try {
				Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
				Files.createDirectories(mods);
				Path target = mods.resolve(file);
				if (Files.exists(target)) {
					// Already downloaded.
					return null;
				}
				HttpResponse<InputStream> res = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(10))
					.followRedirects(HttpClient.Redirect.NORMAL)
					.build()
					.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(3)).GET().build(),
						HttpResponse.BodyHandlers.ofInputStream());
				if (res.statusCode() / 100 != 2) {
					res.body().close();
					return "The download answered " + res.statusCode() + ".";
				}
				Path tmp = mods.resolve(file + ".part");
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				long size = 0;
				try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(tmp)) {
					byte[] buf = new byte[1 << 16];
					for (int n; (n = in.read(buf)) > 0; ) {
						size += n;
						if (size > 32L << 20) {
							throw new IOException("too large");
						}
						sha.update(buf, 0, n);
						out.write(buf, 0, n);
					}
				}
				// Only a jar matching the pinned hash is moved into mods/.
				if (!HexFormat.of().formatHex(sha.digest()).equals(build[1])) {
					Files.deleteIfExists(tmp);
					return "The download did not match Baritone's release, so it was not installed.";
				}
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				return null;
			} catch (Exception e) {
				return "Could not download Baritone. Check your connection.";
			}
		});
	}
}
