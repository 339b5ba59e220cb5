package nz.telnevio.client.util;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The keys that map tiles, waypoints and player history are saved under: "mp_host" for a server
 * (the address as entered), "sp_world" for a singleplayer world, and the dimension's name. Both are
 * used as folder names, so anything but letters, digits, dot, dash and underscore becomes "_".
 */
public final class ServerKey {
	private ServerKey() {
	}

	/** The key of the server or world being played, or null with none. */
	public static String current() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return null;
		if (client.getSingleplayerServer() != null)
			return "sp_" + safe(client.getSingleplayerServer().getWorldData().getLevelName());
		if (client.getCurrentServer() != null) return "mp_" + safe(client.getCurrentServer().ip.toLowerCase(Locale.ROOT));
		return null;
	}

	/** The current dimension: "overworld", "the_nether", "the_end", or namespace_path for a modded one; null with no world. */
	public static String dimension() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return null;
		Identifier id = client.level.dimension().identifier();
		return safe(id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "_" + id.getPath());
	}

	/** Whether a dimension key names the Nether, where a block counts for eight. */
	public static boolean isNether(String dimension) {
		return "the_nether".equals(dimension);
	}

	private static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
