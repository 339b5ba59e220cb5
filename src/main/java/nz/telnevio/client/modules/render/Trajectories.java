/*
 * Predicts projectile paths with ProjectileSim and exposes them twice: collect turns each flight
 * into boxes and lines turns it into fading segments. Both call compute, whose 5 ms cache makes
 * the two passes of a frame share one set of predictions. compute puts the held item's own-throw
 * flight first, then appends the flights from others. others keeps a second cache keyed by game
 * tick and level, so in-flight projectiles are re-simulated at most once per tick.
 */
package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.Inv;
import nz.telnevio.client.util.ProjectileSim;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Shows where projectiles will land. Two sources, drawn together:
 *
 * <p>Your own throws — the arc of what you are about to fire, with the physics chosen from the
 * item in your main hand (bow draw, crossbow, trident, pearl, snowball, egg, potions).
 * Other players' pearls and any projectile already in flight.
 */
public final class Trajectories extends nz.telnevio.module.Module {
	private final BoolSetting own;
	private final BoolSetting pearls;
	private final BoolSetting arrows;
	private final BoolSetting thrown;
	private final BoolSetting hitEntities;
	private final NumberSetting range;
	private final ColorSetting color;
	private final ColorSetting pearlColor;

	public Trajectories() {
		super("Trajectories", Category.RENDER,
				"Shows where projectiles will land: the arc of what you are about to throw, and the path of projectiles already in flight, including other players' ender pearls.");
		own = add(new BoolSetting("Your throws", true)
				.describe("The arc of the bow, crossbow, trident, pearl or other throwable you are holding."));
		pearls = add(new BoolSetting("Others' pearls", true)
				.describe("Predicts where other players' ender pearls will land and marks the spot."));
		arrows = add(new BoolSetting("Arrows in flight", false)
				.describe("Predicts the rest of the path for arrows and tridents in flight."));
		thrown = add(new BoolSetting("Other throwables", false)
				.describe("Predicts the path of potions, snowballs, eggs and other thrown items in flight."));
		hitEntities = add(new BoolSetting("Stop at entities", true)
				.describe("Ends the path at the first entity it would hit and highlights that entity."));
		range = add(new NumberSetting("Range", 96, 16, 256, 8, " m")
				.describe("Only predicts projectiles within this distance."));
		group();
		color = add(new ColorSetting("Color", 0xFF5AC8FA).themed()
				.describe("Colour for your own throws and other projectiles."));
		pearlColor = add(new ColorSetting("Pearl color", 0xFFB86BFF).themedSecondary()
				.describe("Colour for other players' pearls."));
	}

	/** A predicted flight paired with the colour it should be drawn in. */
	private record Shown(ProjectileSim.Flight flight, int colour, boolean own) {}

	/** Adds the impact highlight and a marker at the landing point of each predicted flight as
	 * {@link WorldEsp.Box}es. */
	public void collect(List<WorldEsp.Box> out) {
		// A hit entity takes precedence over a hit block. edge is the colour forced fully opaque,
		// and the fills are translucent: 0x3c for an entity box inflated by 0.05, and 0x46 for the
		// block.
		for (Shown shown : compute()) {
			int colour = shown.colour;
			int edge = 0xff000000 | (colour & 0x00FFFFFF);
			if (shown.flight.hitEntity() != null) {
				AABB box = shown.flight.hitEntity().getBoundingBox().inflate(0.05);
				out.add(new WorldEsp.Box(box, edge, 0x3c000000 | (colour & 0x00FFFFFF), 0.008f));
			} else if (shown.flight.hitBlock() != null) {
				out.add(new WorldEsp.Box(new AABB(shown.flight.hitBlock()), edge,
						0x46000000 | (colour & 0x00FFFFFF), 0.006f));
			}
			Vec3 end = shown.flight.end();
			// Pulse the marker size, faster for shorter flights.
			double seconds = System.nanoTime() / 1.0e9;
			// The marker's half-size swings between 0.05 and 0.11. Its angular rate is 6 +
			// 20/ticks rad/s, so a 10-tick flight pulses at 8 and a flight of one tick or less at
			// 26. max(1, …) keeps the divisor from reaching zero.
			double pulse = 0.08 + 0.03 * Math.sin(seconds * (6.0 + 20.0 / Math.max(1, shown.flight.ticks())));
			out.add(new WorldEsp.Box(new AABB(end.x - pulse, end.y - pulse, end.z - pulse,
					end.x + pulse, end.y + pulse, end.z + pulse), edge,
					0xa0000000 | (colour & 0x00FFFFFF), 0.006f));
		}
	}

	public void lines(List<WorldEsp.Line> out, CameraRenderState camera, float tickDelta) {
		for (Shown shown : compute()) {
			List<Vec3> points = shown.flight.points();
			int colour = shown.colour;
			// Draws one segment per consecutive pair of points, so a flight with fewer than two
			// points draws nothing. Example with 11 points: the first segment gets alpha 241 and
			// the last about 116. Own throws are drawn 2 px wide, others 1.5 px.
			for (int i = 1; i < points.size(); i++) {
				// Fade the arc towards the landing point.
				double t = i / (double) points.size();
				int alpha = (int) Math.round(255.0 * (1.0 - 0.6 * t));
				int lineColour = (alpha << 24) | (colour & 0x00FFFFFF);
				Vec3 a = points.get(i - 1);
				Vec3 b = points.get(i);
				out.add(new WorldEsp.Line(a.x, a.y, a.z, b.x, b.y, b.z, lineColour,
						shown.own ? 2.0f : 1.5f));
			}
		}
	}

	/** Shared compute state: boxes and lines read the same predictions, recomputed at most every 5 ms. */
	private List<Shown> lastShown = List.of();
	private long lastComputed;

	/**
	 * The timestamp is stored before the enabled check, so a disabled module caches an empty list
	 * for the next 5 ms.
	 */
	private List<Shown> compute() {
		long now = System.nanoTime();
		if (now - lastComputed < 5_000_000L) {
			return lastShown;
		}
		lastComputed = now;
		List<Shown> shown = new ArrayList<>();
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		if (!isEnabled() || player == null || client.level == null) {
			return lastShown = shown;
		}

		if (own.get()) {
			ProjectileSim.Flight mine = ownFlight(client, player);
			if (mine != null) {
				shown.add(new Shown(mine, color.get(), true));
			}
		}
		shown.addAll(others(client, player));
		return lastShown = shown;
	}

	/**
	 * othersLevel starts null, and compute has already checked that the level is non-null. The
	 * first call therefore always recomputes. Setting changes take effect on the next tick or
	 * level change.
	 */
	private List<Shown> othersShown = List.of();
	private long othersTick = Long.MIN_VALUE;
	private Object othersLevel;

	/** Predicted flights for other players' pearls and any fired projectiles. Recomputed once per
	 * game tick and level. */
	private List<Shown> others(Minecraft client, LocalPlayer player) {
		long tick = client.level.getGameTime();
		if (tick == othersTick && client.level == othersLevel) {
			return othersShown;
		}
		othersTick = tick;
		othersLevel = client.level;

		List<Shown> shown = new ArrayList<>();
		double maxDistSq = VisualRange.of(range.get()) * VisualRange.of(range.get());
		for (Entity entity : client.level.entitiesForRendering()) {
			if (!(entity instanceof Projectile projectile)) {
				continue;
			}
			if (entity.distanceToSqr(player) > maxDistSq) {
				continue;
			}
			// Classification uses substrings of the entity type's path. Types for which physicsFor
			// returns null are skipped.
			String id = EntityType.getKey(entity.getType()).getPath();
			boolean pearl = id.contains("ender_pearl");
			ProjectileSim.Physics physics = ProjectileSim.physicsFor(id);
			if (physics == null) {
				continue;
			}
			// The net effect is that pearls need Others' pearls, ids containing arrow or trident
			// need Arrows in flight, and everything else needs Other throwables.
			if (pearl ? !pearls.get() : !(id.contains("arrow") || id.contains("trident")) || !arrows.get()) {
				// "Other throwables" covers everything except pearls and arrow-likes.
				if (!pearl && !(id.contains("arrow") || id.contains("trident"))) {
					if (!thrown.get()) {
						continue;
					}
				} else {
					continue;
				}
			}
			// Skips grounded projectiles and those moving slower than 0.01 blocks per tick (a
			// squared speed below 1e-4).
			if (entity.getDeltaMovement().lengthSqr() < 1.0e-4 || entity.onGround()) {
				continue;
			}
			Entity owner = projectile.getOwner();
			// Skip our own pearl — that is already the dedicated own-throw prediction.
			if (pearl && owner == player) {
				continue;
			}
			// Other projectiles are simulated from their current position and velocity with a cap
			// of 200, against 300 for the own throw.
			ProjectileSim.Flight flight = ProjectileSim.simulate(entity.position(), entity.getDeltaMovement(),
					physics, owner, entity, 200, hitEntities.get());
			if (flight != null) {
				shown.add(new Shown(flight, pearl ? pearlColor.get() : color.get(), false));
			}
		}
		return othersShown = shown;
	}

	/**
	 * Returns null, meaning no own arc, unless the main-hand item is ready to fire. A bow must be
	 * drawn to a pull of at least 0.1, and power is pull × 3, so a full draw gives 3.0. A crossbow
	 * must be charged, and a trident held for 10 ticks. Pearls, snowballs and eggs throw at 1.5,
	 * potions at 0.5 and experience bottles at 0.7. The last two are aimed 20° higher, since a
	 * negative pitch offset points upward.
	 */
	private ProjectileSim.Flight ownFlight(Minecraft client, LocalPlayer player) {
		ItemStack stack = player.getMainHandItem();
		String id = Inv.path(stack);
		double power;
		ProjectileSim.Physics physics;
		double pitchOffset = 0.0;
		if (id.equals("bow")) {
			if (!player.isUsingItem()) {
				return null;
			}
			float pull = BowItem.getPowerForTime(player.getTicksUsingItem());
			if (pull < 0.1f) {
				return null;
			}
			power = pull * 3.0;
			physics = ProjectileSim.Physics.ARROW;
		} else if (id.equals("crossbow")) {
			if (!CrossbowItem.isCharged(stack)) {
				return null;
			}
			power = 3.15;
			physics = ProjectileSim.Physics.ARROW;
		} else if (id.equals("trident")) {
			if (!player.isUsingItem() || player.getTicksUsingItem() < 10) {
				return null;
			}
			power = 2.5;
			physics = ProjectileSim.Physics.TRIDENT;
		} else if (id.equals("ender_pearl") || id.equals("snowball") || id.equals("egg")) {
			power = 1.5;
			physics = ProjectileSim.Physics.THROWN;
		} else if (id.contains("splash_potion") || id.contains("lingering_potion")) {
			power = 0.5;
			physics = ProjectileSim.Physics.POTION;
			pitchOffset = -20.0;
		} else if (id.equals("experience_bottle")) {
			power = 0.7;
			physics = ProjectileSim.Physics.POTION;
			pitchOffset = -20.0;
		} else {
			return null;
		}

		float pitch = player.getXRot() + (float) pitchOffset;
		Vec3 direction = Vec3.directionFromRotation(pitch, player.getYRot());
		Vec3 playerVel = player.getDeltaMovement();
		// The player's horizontal velocity is always added, but vertical velocity only while
		// airborne. The start point is 0.1 below eye height.
		Vec3 velocity = direction.scale(power).add(playerVel.x,
				player.onGround() ? 0.0 : playerVel.y, playerVel.z);
		Vec3 startBody = player.getEyePosition().subtract(0.0, 0.1, 0.0);
		return ProjectileSim.simulate(startBody, velocity, physics, player, null, 300, hitEntities.get());
	}
}
