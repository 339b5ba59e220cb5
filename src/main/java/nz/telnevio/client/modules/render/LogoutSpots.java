/*
 * Notices nearby players disappearing from the level and leaves a marker once their entry is also
 * gone from the connection's player list. tick keeps three collections: seen, the last snapshot of
 * each present player; vanished, when each one first went missing; and spots, the confirmed
 * logouts, capped at 64. A player who vanishes but stays listed is dropped after three seconds
 * without a marker. emit draws statues and render draws tags, both only while the current level is
 * the one the spots were recorded in. Changing level or disabling the module clears everything.
 */
package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.modules.cosmetic.Look;
import nz.telnevio.client.render.BodyFx;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.social.FriendManager;

/** Statues where players logged out, with a timer since they left. */
public final class LogoutSpots extends nz.telnevio.module.Module {
	/**
	 * How long a missing but still-listed player is kept before being forgotten.
	 */
	private static final long CONFIRM_MILLIS = 3000;
	/**
	 * When full, the oldest spot is removed first.
	 */
	private static final int MAX_SPOTS = 64;

	private final BoolSetting friends;
	private final NumberSetting lifetime;
	private final BoolSetting notify;
	private final BoolSetting notifyRejoin;
	private final BoolSetting tag;
	private final BoolSetting throughWalls;
	private final Look look;

	private final FriendManager friendManager;
	/**
	 * Refreshed every tick for present players, so it holds the last pose and health from before a
	 * player vanished.
	 */
	private final Map<UUID, Seen> seen = new HashMap<>();
	private final Map<UUID, Long> vanished = new HashMap<>();
	private final List<Spot> spots = new ArrayList<>();
	/**
	 * Compared by reference to detect a level change.
	 */
	private ClientLevel level;

	public LogoutSpots(FriendManager friendManager) {
		super("Logout Spots", Category.RENDER,
				"Leaves a marker where nearby players log out, showing their name, health and how long ago they left.");
		this.friendManager = friendManager;

		friends = add(new BoolSetting("Friends", true).describe("Includes friends."));
		lifetime = add(new NumberSetting("Keep for", 30.0, 0, 240, 5, " min")
				.describe("How long a marker stays. It is removed when the player rejoins. 0 keeps it until then."));
		notify = add(new BoolSetting("Notify", true).describe("Notifies you when someone logs out nearby."));
		notifyRejoin = add(new BoolSetting("Notify on return", true)
				.describe("Notifies you when a marked player logs back in."));
		tag = add(new BoolSetting("Tag", true)
				.describe("Shows name, health, distance and time since logout above the marker."));
		throughWalls = add(new BoolSetting("Through walls", true)
				.describe("Shows the marker through terrain."));
		group();

		// Look registers its settings through this::add.
		look = new Look(this::add, "Glass");
		on(TickEvent.class, event -> tick());
	}

	private void tick() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null || client.getConnection() == null) return;
		// On a level change everything is cleared and this tick returns early. Snapshots resume on
		// the next tick.
		if (this.level != client.level) {
			this.level = client.level;
			seen.clear();
			vanished.clear();
			spots.clear();
			return;
		}

		long now = System.currentTimeMillis();
		Map<UUID, Player> present = new HashMap<>();
		for (Player player : client.level.players()) {
			// The local player and spectators are left out, so switching to spectator also counts
			// as vanishing.
			if (player != client.player && !player.isSpectator()) present.put(player.getUUID(), player);
		}
		for (Player player : present.values()) {
			seen.put(player.getUUID(), new Seen(player.getName().getString(), BodyFx.Body.of(player, 1.0F),
					player.getHealth(), player.getAbsorptionAmount()));
			// Reappearing cancels any pending absence timer.
			vanished.remove(player.getUUID());
		}

		Iterator<Map.Entry<UUID, Seen>> iterator = seen.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Seen> entry = iterator.next();
			UUID id = entry.getKey();
			if (present.containsKey(id)) continue;
			// The first absent tick records the time, and later ticks keep that original value.
			long goneSince = vanished.computeIfAbsent(id, key -> now);
			// Still on the player list means the player left view without leaving the server.
			boolean still = client.getConnection().getPlayerInfo(id) != null;
			if (!still) {
				Seen who = entry.getValue();
				iterator.remove();
				vanished.remove(id);
				// With Friends off, a friend's entry is still removed but no spot is made.
				if (!friends.get() && friendManager.isFriend(who.name())) continue;
				logout(id, who, now);
			} else if (now - goneSince > CONFIRM_MILLIS) {
				iterator.remove();
				vanished.remove(id);
			}
		}

		Iterator<Spot> stored = spots.iterator();
		while (stored.hasNext()) {
			Spot spot = stored.next();
			// Back on the player list: the spot goes and, if enabled, a notice gives the time
			// away.
			if (client.getConnection().getPlayerInfo(spot.id()) != null) {
				stored.remove();
				if (notifyRejoin.get() && TempleNzClient.notifications() != null) {
					TempleNzClient.notifications().info(spot.name() + " is back",
							"logged in again after " + ago(now - spot.millis()));
				}
			} else if (lifetime.get() > 0 && now - spot.millis() > lifetime.get() * 60_000) {
				// Lifetime is in minutes: 30 gives 1,800,000 ms. A value of 0 skips expiry
				// entirely.
				stored.remove();
			}
		}
	}

	/**
	 * Replaces any earlier spot for the same id, so each player has at most one. Spots are
	 * appended, so index 0 is always the oldest.
	 */
	private void logout(UUID id, Seen who, long now) {
		spots.removeIf(spot -> spot.id().equals(id));
		if (spots.size() >= MAX_SPOTS) spots.remove(0);
		spots.add(new Spot(id, who.name(), who.body(), who.health(), who.absorption(), now));

		Minecraft client = Minecraft.getInstance();
		if (notify.get() && TempleNzClient.notifications() != null && client.player != null) {
			Vec3 at = who.body().feet();
			// Measures from the player's current position to the statue's feet. The floored
			// coordinates are formatted by StreamerMode.xyz.
			TempleNzClient.notifications().info(who.name() + " logged out",
					String.format(Locale.ROOT, "%.0f m away at %s",
							client.player.position().distanceTo(at),
							StreamerMode.xyz((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z))));
		}
	}

	/**
	 * Truncates the time: 125 s gives "2m" and 3725 s gives "1h 2m".
	 */
	private static String ago(long millis) {
		long seconds = millis / 1000;
		if (seconds < 60) return seconds + "s";
		if (seconds < 3600) return (seconds / 60) + "m";
		return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
	}

	/**
	 * Clears seen and vanished too, so re-enabling starts with no stale snapshots.
	 */
	@Override
	protected void onDisable() {
		spots.clear();
		seen.clear();
		vanished.clear();
	}

	public void emit(Fx fx, float partialTick) {
		Minecraft client = Minecraft.getInstance();
		// Spots from another level are not drawn.
		if (!isEnabled() || spots.isEmpty() || client.level != level) return;
		fx.throughWalls(throughWalls.get());
		double seconds = System.nanoTime() / 1_000_000_000.0;
		for (Spot spot : spots) {
			double age = (System.currentTimeMillis() - spot.millis()) / 1000.0;
			// Fades in over 0.6 s. The hashCode % 100 offset, which runs from -99 to 99, keeps
			// statues out of step with each other.
			BodyFx.statue(fx, spot.body(), look, Math.min(1.0, age / 0.6), seconds + spot.id().hashCode() % 100);
		}
		// Restores the through-walls flag after drawing.
		fx.throughWalls(false);
	}

	public void render(GuiGraphicsExtractor draw, DeltaTracker deltaTracker, Projection projection, Ui ui) {
		Minecraft client = Minecraft.getInstance();
		if (!isEnabled() || !tag.get() || spots.isEmpty() || client.player == null
				|| client.level != level || !projection.ready()) return;
		int screenWidth = draw.guiWidth();
		int screenHeight = draw.guiHeight();
		long now = System.currentTimeMillis();
		float scale = UiScale.factor();
		ui.begin(draw);

		for (Spot spot : spots) {
			Vec3 at = spot.body().feet();
			// Anchors the tag 0.45 above the body's height. A null result skips the spot.
			float[] screen = projection.toScreen(at.x, at.y + spot.body().height() + 0.45, at.z, screenWidth, screenHeight);
			if (screen == null) continue;
			double distance = client.player.position().distanceTo(at);
			String name = spot.name();
			String detail = String.format(Locale.ROOT, "%.1f hp  ·  %.0f m  ·  left %s ago",
					spot.health() + spot.absorption(), distance, ago(now - spot.millis()));
			float nameSize = 9.0F * scale;
			float detailSize = 7.5F * scale;
			// Width is the wider of the two lines plus 14 scaled units of padding.
			float width = Math.max(ui.textWidth(name, Fonts.SEMIBOLD, nameSize),
					ui.textWidth(detail, Fonts.MEDIUM, detailSize)) + 14.0F * scale;
			float height = 25.0F * scale;
			float left = screen[0] - width / 2.0F;
			float top = screen[1] - height;
			ui.glass(left, top, width, height, 8.0F * scale);
			ui.textMiddle(name, screen[0] - ui.textWidth(name, Fonts.SEMIBOLD, nameSize) / 2.0F, top + 8.5F * scale,
					nameSize, 0xffffffff, Fonts.SEMIBOLD);
			// Colour runs from red to green by health over 20, clamped. For example, 10 hp gives
			// the midpoint. Absorption appears in the text but not in the colour.
			int healthColour = Ui.lerpColor(0xffff453a, 0xff34c759,
					Math.max(0.0F, Math.min(1.0F, spot.health() / 20.0F)));
			ui.textMiddle(detail, screen[0] - ui.textWidth(detail, Fonts.MEDIUM, detailSize) / 2.0F,
					top + 18.0F * scale, detailSize, 0xe6000000 | healthColour & 0xffffff, Fonts.MEDIUM);
		}
	}

	/**
	 * Per-tick snapshot of a present player, turned into a Spot if they log out.
	 */
	private record Seen(String name, BodyFx.Body body, float health, float absorption) {
	}

	/**
	 * A confirmed logout; millis is the logout time used for the age, the expiry and the text.
	 */
	private record Spot(UUID id, String name, BodyFx.Body body, float health, float absorption, long millis) {
	}
}
