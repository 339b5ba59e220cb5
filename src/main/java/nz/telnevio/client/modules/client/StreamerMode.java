package nz.telnevio.client.modules.client;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.event.ChatSendEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.TextSetting;
import nz.telnevio.ui.TextSwap;

/**
 * Hides your real coordinates for streams and screenshots.
 *
 * Coordinates can be replaced with dashes, with numbers shifted by a random offset that
 * changes every time the mode is turned on, or left untouched. Chat lines containing your
 * coordinates can be blocked, server addresses hidden, and optionally your own name replaced.
 */
public final class StreamerMode extends nz.telnevio.module.Module {
	/** Two to eight digits with an optional minus sign. */
	private static final Pattern NUMBER = Pattern.compile("-?\\d{2,8}");

	private final ModeSetting coords = add(new ModeSetting("Coordinates", List.of("Hidden", "Fake offset", "Shown"), "Hidden")
		.describe("Hidden replaces coordinates with dashes. Fake offset shows coordinates shifted by a random amount that changes each time Streamer Mode is enabled. Shown leaves them visible."));
	private final BoolSetting hideF3 = add(new BoolSetting("Hide F3 position", true)
		.describe("Removes position, chunk and targeted block lines from the F3 screen."));
	private final BoolSetting alerts = add(new BoolSetting("Hide in alerts", true)
		.describe("Replaces coordinates in alerts and messages (stash finds, Chunk Finder, Sus Chunk Finder, pearl landings, copied coordinates, disconnect reasons) with \"hidden by Streamer Mode\". Turn off to show them."));

	private final BoolSetting chat;
	private final NumberSetting chatSlack;

	private final BoolSetting server;

	private final BoolSetting name;
	private final TextSetting alias;

	/** Random per-axis offset, re-rolled on every activation. */
	private int offsetX;
	private int offsetZ;

	public StreamerMode() {
		super("Streamer Mode", Category.CLIENT, "Hides your location for streams and screenshots: coordinates in the HUD, F3, map and waypoints, chat messages that would reveal your position, the server address, and optionally your name.");
		group();
		chat = add(new BoolSetting("Block coords in chat", true)
			.describe("Blocks chat messages and commands that contain your coordinates (Overworld or Nether)."));
		// The allowed range is 10 to 2000 blocks, in steps of 10.
		chatSlack = add(new NumberSetting("Counts as yours within", 200, 10, 2000, 10, " b")
			.describe("How close a number must be to your real X or Z to count as your coordinates.").visibleWhen(chat::get));
		group();
		server = add(new BoolSetting("Hide server address", true)
			.describe("Shows \"hidden\" instead of server addresses in Temple's server list, map and player history."));
		name = add(new BoolSetting("Hide my name", false)
			.describe("Replaces your name in chat, the tab list, sidebar, nametags and HUD."));
		alias = add(new TextSetting("Shown name", "Player", 16, "Player")
			.describe("The name shown in place of yours.").visibleWhen(name::get));
		// nameActive includes isEnabled(), so it has to be recomputed on toggles as well as on
		// setting changes. Otherwise namesHidden() would keep its old value.
		name.addListener(this::refreshName);
		alias.addListener(this::refreshName);
		addToggleListener(module -> refreshName());
		on(ChatSendEvent.class, event -> {
			if (!allow(event.line())) event.cancel();
		});
	}

	@Override
	protected void onEnable() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		// Each axis gets its own offset of 20,000 to 399,999 blocks with a random sign, so a faked
		// coordinate is always at least 20,000 away from the real one. The pair is rolled again on
		// every enable.
		offsetX = (r.nextBoolean() ? 1 : -1) * r.nextInt(20_000, 400_000);
		offsetZ = (r.nextBoolean() ? 1 : -1) * r.nextInt(20_000, 400_000);
	}

	/** The module when enabled, else null. */
	private static StreamerMode active() {
		StreamerMode mode = TempleNzClient.module(StreamerMode.class);
		return mode != null && mode.isEnabled() ? mode : null;
	}

	/** The module when it is active and set to hide coordinates, else null. */
	private static StreamerMode hiding() {
		StreamerMode mode = active();
		return mode != null && !mode.coords.is("Shown") ? mode : null;
	}

	/** Whether coordinates are currently hidden or offset. */
	public static boolean hidesCoords() {
		return hiding() != null;
	}

	/** F3 position/chunk/target lines. */
	public static boolean hidesF3() {
		StreamerMode mode = active();
		return mode != null && mode.hideF3.get();
	}

	/** Formats an X/Y/Z triple, honouring the coordinate mode. */
	public static String xyz(int x, int y, int z) {
		StreamerMode mode = hiding();
		if (mode == null) return x + ", " + y + ", " + z;
		// Only X and Z are shifted. Y is shown as it really is.
		if (mode.coords.is("Fake offset")) return (x + mode.offsetX) + ", " + y + ", " + (z + mode.offsetZ);
		return "-, -, -";
	}

	/** Formats an X/Z pair, honouring the coordinate mode. */
	public static String xz(int x, int z) {
		StreamerMode mode = hiding();
		if (mode == null) return x + ", " + z;
		if (mode.coords.is("Fake offset")) return (x + mode.offsetX) + ", " + (z + mode.offsetZ);
		return "-, -";
	}

	/** Formats a single X coordinate. */
	public static String x(int x) {
		StreamerMode mode = hiding();
		return mode == null ? Integer.toString(x)
			: mode.coords.is("Fake offset") ? Integer.toString(x + mode.offsetX) : "-";
	}

	/** Formats a single Z coordinate. */
	public static String z(int z) {
		StreamerMode mode = hiding();
		return mode == null ? Integer.toString(z)
			: mode.coords.is("Fake offset") ? Integer.toString(z + mode.offsetZ) : "-";
	}

	/** Replacement token for coordinate data in alerts and messages. */
	public static final String HIDDEN = "hidden by Streamer Mode";

	/**
	 * Whether alert/message coordinates should be masked ({@link #alerts} enabled while
	 * Streamer Mode runs).
	 */
	public static boolean hidesAlerts() {
		StreamerMode mode = active();
		return mode != null && mode.alerts.get();
	}

	/** Formats an X/Y/Z triple for alerts and messages, honouring the alerts toggle. */
	public static String alert(int x, int y, int z) {
		return hidesAlerts() ? HIDDEN : x + ", " + y + ", " + z;
	}

	/** Formats an X/Z pair for alerts and messages, honouring the alerts toggle. */
	public static String alert(int x, int z) {
		return hidesAlerts() ? HIDDEN : x + ", " + z;
	}

	/** Returns {@code addr} unless Streamer Mode should hide it. */
	public static String serverAddress(String addr) {
		StreamerMode mode = active();
		return mode != null && mode.server.get() ? "hidden" : addr;
	}

	/** Returns the name to display in HUD elements. */
	public static String myName(String real) {
		StreamerMode mode = active();
		return mode != null && mode.name.get() && !mode.alias.get().isBlank() ? mode.alias.get() : real;
	}

	/** Updates the cached replacement name and the "hide the name" flag. */
	private void refreshName() {
		String alias = this.alias.get();
		// The value is stored in a static field, so the static name helpers can read it without
		// looking up the module.
		shownName = alias;
		nameActive = isEnabled() && name.get() && !alias.isBlank();
	}

	/** Cached flag, updated by {@link #refreshName()} whenever a relevant setting changes. */
	private static volatile boolean nameActive;

	public static boolean namesHidden() {
		return nameActive;
	}

	/**
	 * The exact string this feature replaces: the local user's real name, or null when
	 * there is nothing reliable to replace (no user, or a 1-char name that would
	 * substring-match random text everywhere).
	 */
	public static String nameToHide() {
		// nameActive is a cached flag, so the live module state is checked again here.
		if (!nameActive || active() == null) return null;
		User user = Minecraft.getInstance().getUser();
		String real = user == null ? null : user.getName();
		// Names shorter than two characters are never replaced.
		return real == null || real.length() < 2 ? null : real;
	}

	/** The replacement text. */
	public static String shownName() {
		return shownName;
	}

	private static volatile String shownName = "";

	/**
	 * Replacement for a subject string such as a chat sender, or null when it carries no
	 * occurrence of {@link #nameToHide()}.
	 */
	public static TextSwap swapName(String text) {
		// Null or empty text returns null without looking up the name.
		String needle = text == null || text.isEmpty() ? null : nameToHide();
		if (needle == null || !text.contains(needle)) return null;
		return TextSwap.of(text, TextSwap.occurrences(text, needle, shownName));
	}

	/**
	 * Returns {@code text} with every occurrence of the local player's name replaced,
	 * or the same instance untouched when there is nothing to replace.
	 */
	public static String replaceName(String text) {
		String needle = text == null || text.isEmpty() ? null : nameToHide();
		return needle == null || !text.contains(needle) ? text : text.replace(needle, shownName);
	}

	/** False when the line would reveal coordinates near the player; the player is told why. */
	private boolean allow(String line) {
		// Lines that start with "." are never checked. Nothing is checked while the chat toggle is
		// off or there is no player.
		if (!chat.get() || line.startsWith(".")) return true;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return true;
		if (!leaks(line, player)) return true;
		Players.message(player, Component.literal(
			"\u00a78[\u00a7bTemple\u00a78] \u00a7fStreamer Mode \u00a77stopped a message with your coordinates: \u00a7f"
				+ (line.length() > 40 ? line.substring(0, 40) + "\u2026" : line)));
		if (TempleNzClient.notifications() != null) {
			TempleNzClient.notifications().error("Message not sent", "it contained your coordinates");
		}
		return false;
	}

	/** True when any number in the line is near the player's X or Z in this or the other dimension. */
	private boolean leaks(String line, LocalPlayer player) {
		double slack = chatSlack.get();
		boolean nether = player.level().dimension() == Level.NETHER;
		// Current coordinates and their converted counterparts in the other dimension.
		double[] xs = { player.getX(), nether ? player.getX() * 8 : player.getX() / 8 };
		double[] zs = { player.getZ(), nether ? player.getZ() * 8 : player.getZ() / 8 };
		Matcher m = NUMBER.matcher(line.toLowerCase(Locale.ROOT).replace(",", " "));
		while (m.find()) {
			long v;
			try {
				v = Long.parseLong(m.group());
			} catch (NumberFormatException e) {
				continue;
			}
			// Small numbers are ignored while the player is far from 0 on both axes.
			if (Math.abs(v) < 100 && Math.abs(player.getX()) > 300 && Math.abs(player.getZ()) > 300) continue;
			for (int i = 0; i < 2; i++) {
				// The slack scales with the converted position: an eighth from the Overworld, eight times
				// from the Nether. With a slack of 200
				// at Overworld X 8000, values from 7800 to 8200 match, and so do 975 to 1025.
				double scale = i == 0 ? 1 : nether ? 8 : 0.125;
				if (Math.abs(v - xs[i]) <= slack * scale || Math.abs(v - zs[i]) <= slack * scale)
					return true;
			}
		}
		return false;
	}
}
