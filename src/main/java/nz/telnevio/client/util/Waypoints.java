package nz.telnevio.client.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.config.AtomicFiles;

/**
 * Waypoints per server (keyed by {@link ServerKey}), saved in config/templenz/waypoints.json and
 * read back on first use. Overworld and Nether waypoints show in each other at the 8:1 scale.
 */
public final class Waypoints {
	/** One named place. The fields are edited in place by the map screen, which then calls {@link #save}. */
	public static final class Waypoint {
		public String name;
		public int x, y, z;
		/** The {@link ServerKey#dimension} it was set in. */
		public String dimension;
		public int color = DEFAULT_COLOR;
		public boolean visible = true;

		/** Whether it can be placed in {@code dim}: its own dimension, or across the Overworld and Nether. */
		public boolean showsIn(String dim) {
			return dimension.equals(dim) || (linked(dimension) && linked(dim));
		}

		/** Its x, y, z in {@code dim}'s coordinates. */
		public double[] in(String dim) {
			double scale = 1;
			if (!dimension.equals(dim) && linked(dimension) && linked(dim)) {
				scale = ServerKey.isNether(dim) ? 1 / 8.0 : 8.0;
			}
			return new double[] {x * scale, y, z * scale};
		}

		private static boolean linked(String dim) {
			return "overworld".equals(dim) || ServerKey.isNether(dim);
		}
	}

	private static final int DEFAULT_COLOR = 0xFFFFD60A;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/** Server key to its waypoints, in the order added. */
	private static final Map<String, List<Waypoint>> SERVERS = new LinkedHashMap<>();
	private static boolean loaded;

	private Waypoints() {
	}

	/** Adds a waypoint at a block on the current server and dimension; null with no world. A blank name gets a numbered one. */
	public static Waypoint add(String name, int x, int y, int z) {
		String server = ServerKey.current();
		String dimension = ServerKey.dimension();
		if (server == null || dimension == null) return null;
		List<Waypoint> list = list(server);
		Waypoint waypoint = new Waypoint();
		waypoint.name = name == null || name.isBlank() ? freeName(list) : name.trim();
		waypoint.x = x;
		waypoint.y = y;
		waypoint.z = z;
		waypoint.dimension = dimension;
		list.add(waypoint);
		save();
		return waypoint;
	}

	/** Adds a waypoint where the player stands; null with no world. */
	public static Waypoint addHere(String name) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return null;
		return add(name, player.getBlockX(), player.getBlockY(), player.getBlockZ());
	}

	/** The current server's waypoint with this name, ignoring case, or null. */
	public static Waypoint find(String name) {
		for (Waypoint waypoint : here()) {
			if (waypoint.name.equalsIgnoreCase(name.trim())) return waypoint;
		}
		return null;
	}

	public static void remove(Waypoint waypoint) {
		load();
		for (List<Waypoint> list : SERVERS.values()) {
			if (list.remove(waypoint)) {
				save();
				return;
			}
		}
	}

	/** The current server's waypoints, in every dimension; empty with no server. */
	public static List<Waypoint> here() {
		String server = ServerKey.current();
		return server == null ? List.of() : List.copyOf(list(server));
	}

	/** The current server's shown waypoints that can be placed in {@code dimension}. */
	public static List<Waypoint> visibleIn(String dimension) {
		List<Waypoint> shown = new ArrayList<>();
		for (Waypoint waypoint : here()) {
			if (waypoint.visible && waypoint.showsIn(dimension)) shown.add(waypoint);
		}
		return shown;
	}

	/** Writes every server's waypoints. */
	public static void save() {
		load();
		Path file = file();
		try {
			AtomicFiles.writeString(file, GSON.toJson(SERVERS));
		} catch (IOException io) {
			TempleNzClient.LOGGER.warn("Could not write {}", file, io);
		}
	}

	private static List<Waypoint> list(String server) {
		load();
		return SERVERS.computeIfAbsent(server, key -> new ArrayList<>());
	}

	private static String freeName(List<Waypoint> list) {
		for (int n = list.size() + 1; ; n++) {
			String name = "Waypoint " + n;
			if (list.stream().noneMatch(w -> w.name.equalsIgnoreCase(name))) return name;
		}
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("templenz").resolve("waypoints.json");
	}

	private static void load() {
		// Once only: an unreadable file is logged and replaced by the next save.
		if (loaded) return;
		loaded = true;
		Path file = file();
		if (!Files.exists(file)) return;
		try {
			Map<String, List<Waypoint>> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
				new TypeToken<Map<String, List<Waypoint>>>() {}.getType());
			if (read == null) return;
			read.forEach((server, list) -> {
				List<Waypoint> kept = new ArrayList<>();
				if (list != null) for (Waypoint w : list) if (w != null && w.name != null && w.dimension != null) kept.add(w);
				SERVERS.put(server, kept);
			});
		} catch (IOException | RuntimeException bad) {
			TempleNzClient.LOGGER.warn("Could not read {}", file, bad);
		}
	}
}
