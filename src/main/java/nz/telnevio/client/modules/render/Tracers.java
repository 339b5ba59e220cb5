/*
 * Builds world-space line segments from a point just ahead of the camera to each entity that
 * passes the filters, and appends them to a list the caller supplies. collect walks the level's
 * renderable entities and asks shows whether each one qualifies. It then picks the end height from
 * the Target mode and scales opacity by distance. The colour comes from color, or from typeColor
 * in Type mode. Lines whose end lies behind the camera are clipped, and an optional vertical stem
 * is added. shows and typeColor check friends and entity classes in the same order, so a friend is
 * handled as a friend, not a plain player, in both.
 */
package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.LevelProjection;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.Entities;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.social.FriendManager;

import org.joml.Vector3f;

/**
 * Lines from the crosshair to entities. Colours by type, distance, health or theme, with an
 * optional entity-picker filter and distance-faded opacity.
 */
public final class Tracers extends nz.telnevio.module.Module {
	/**
	 * Entity ids checked by shows only while exactFilter is on.
	 */
	private final EntitySelection entities;
	private final BoolSetting exactFilter;
	private final BoolSetting players;
	private final BoolSetting friendsOn;
	private final BoolSetting mobs;
	private final BoolSetting passive;
	private final BoolSetting villagers;
	private final BoolSetting other;
	private final NumberSetting range;
	private final ModeSetting target;
	private final ModeSetting colorMode;
	private final ColorSetting playerColor;
	private final ColorSetting mobColor;
	private final ColorSetting friendColor;
	private final ColorSetting passiveColor;
	private final ColorSetting villagerColor;
	private final ColorSetting otherColor;
	private final BoolSetting themedTypes;
	private final NumberSetting width;
	private final NumberSetting opacity;
	private final BoolSetting fadeDistance;
	private final BoolSetting stem;

	/**
	 * May be null, in which case friend() treats nobody as a friend.
	 */
	private final FriendManager friends;

	/**
	 * The visibility lambdas read colorMode and themedTypes each time they are evaluated. The six
	 * colour pickers are therefore shown only in Type mode with the themed palette off, which are
	 * the only conditions in which typeColor uses them.
	 */
	public Tracers(FriendManager friends) {
		super("Tracers", Category.RENDER, "Draws lines from your crosshair to selected entities.");
		this.friends = friends;
		players = add(new BoolSetting("Players", true).describe("Draws lines to players who are not friends."));
		friendsOn = add(new BoolSetting("Friends", true).describe("Draws lines to friends, with their own colour."));
		mobs = add(new BoolSetting("Hostile mobs", true).describe("Draws lines to hostile mobs."));
		passive = add(new BoolSetting("Passive", false)
				.describe("Draws lines to passive animals and other non-hostile entities."));
		villagers = add(new BoolSetting("Villagers", true)
				.describe("Draws lines to villagers, separately from other passive entities."));
		other = add(new BoolSetting("Other entities", false)
				.describe("Draws lines to selected non-living entities, such as items or projectiles."));
		exactFilter = add(new BoolSetting("Exact entity filter", false)
				.describe("Also requires the type to be selected in the entity picker below."));
		entities = add(new EntitySelection("Entities", defaults())
				.describe("Entity types used when Exact entity filter is on.").visibleWhen(exactFilter::get));
		range = add(new NumberSetting("Range", 128, 8, 512, 4, " m")
				.describe("Only draws lines to entities within this distance."));
		group();
		target = add(new ModeSetting("Target", List.of("Body", "Head", "Feet"), "Body")
				.describe("Where on the entity the line ends."));
		width = add(new NumberSetting("Width", 1.0, 0.5, 4.0, 0.25, " px")
				.describe("Line width in pixels."));
		opacity = add(new NumberSetting("Opacity", 85, 10, 100, 5, "%").describe("Line opacity."));
		fadeDistance = add(new BoolSetting("Fade with distance", true)
				.describe("Makes lines to distant entities fainter, so nearby ones stand out."));
		stem = add(new BoolSetting("Stem", false)
				.describe("Also draws a vertical line through each entity from feet to head."));
		group();
		colorMode = add(new ModeSetting("Color", List.of("Type", "Distance", "Health", "Theme"), "Type")
				.describe("Type gives players and mobs their own colours. Distance goes from red when close to green when far. Health colours by remaining health. Theme uses the HUD accent."));
		themedTypes = add(new BoolSetting("Theme type palette", true)
				.describe("Builds the type colours from the current theme. Turn off to use the colours below.")
				.visibleWhen(() -> colorMode.is("Type")));
		playerColor = add(new ColorSetting("Player color", 0xFFE9B949).themed()
				.describe("Colour for players in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
		mobColor = add(new ColorSetting("Mob color", 0xFFFF5A5A)
				.describe("Colour for everything else in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
		friendColor = add(new ColorSetting("Friend color", 0xFF5AC8FA)
				.describe("Colour for friends in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
		passiveColor = add(new ColorSetting("Passive color", 0xFF55D187)
				.describe("Colour for passive entities in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
		villagerColor = add(new ColorSetting("Villager color", 0xFFFFC857)
				.describe("Colour for villagers in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
		otherColor = add(new ColorSetting("Other color", 0xFFFFFFFF)
				.describe("Colour for other selected entities in Type mode.")
				.visibleWhen(() -> colorMode.is("Type") && !themedTypes.get()));
	}

	/**
	 * Copies the "monster" category ids into a mutable list before appending the player id. With
	 * the exact filter switched on, hostile mobs and players pass by default.
	 */
	private static List<String> defaults() {
		List<String> ids = new ArrayList<>(EntityCatalog.idsInCategory("monster"));
		ids.add("minecraft:player");
		return ids;
	}

	/**
	 * Adds nothing when the module is off or there is no player, level or camera position.
	 * originDepth is how far the origin sits along the view direction. With the fallback origin it
	 * is exactly 1.5, because look is a unit vector.
	 */
	public void collect(List<WorldEsp.Line> out, CameraRenderState camera, float tickDelta) {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		if (!isEnabled() || player == null || client.level == null || camera.pos == null) {
			return;
		}

		Vec3 look = Vec3.directionFromRotation(camera.xRot, camera.yRot);
		Vector3f handEye = LevelProjection.ahead(1.5f);
		Vec3 origin = handEye != null
				? camera.pos.add(handEye.x, handEye.y, handEye.z)
				: camera.pos.add(look.scale(1.5));
		double originDepth = origin.subtract(camera.pos).dot(look);
		// Squared so each entity can be compared with distanceToSqr without a square root.
		double maxDistSq = VisualRange.of(range.get()) * VisualRange.of(range.get());
		float lineWidth = width.getFloat();

		for (Entity entity : client.level.entitiesForRendering()) {
			if (entity == player || !entity.isAlive() || entity.isInvisible()) {
				continue;
			}
			// The range is measured from the player, not from the camera.
			if (!shows(entity) || entity.distanceToSqr(player) > maxDistSq) {
				continue;
			}
			Vec3 position = entity.getPosition(tickDelta);
			// Body, the default branch, also catches any unrecognised mode value and aims at half
			// the bounding-box height.
			double targetY = switch (target.get()) {
				case "Head" -> position.y + entity.getEyeHeight();
				case "Feet" -> position.y;
				default -> position.y + entity.getBbHeight() * 0.5;
			};
			double distance = Math.sqrt(entity.distanceToSqr(player));
			float alpha = opacity.getFloat() / 100f;
			if (fadeDistance.get()) {
				// The fade has a floor of a quarter, and the divisor is never below 16 m. Example:
				// opacity 85, an effective range of 128 and an entity at 64 m give 0.85 × (1 −
				// 64/128) = 0.425.
				alpha *= (float) Math.max(0.25, 1.0 - distance / Math.max(16.0, VisualRange.of(range.get())));
			}
			int color = color(entity, distance);
			// The computed alpha replaces the colour's own alpha byte. For example, 0.425 × 255
			// rounds to 108.
			int lineColor = (Math.round(alpha * 255f) << 24) | (color & 0xFFFFFF);
			Vec3 endPoint = new Vec3(position.x, targetY, position.z);
			double endDepth = endPoint.subtract(camera.pos).dot(look);
			// Clip lines whose end lies behind the near plane to the point where they cross it.
			if (endDepth < 0.5) {
				double denominator = endDepth - originDepth;
				// t is the fraction along origin→end where depth reaches 0.5. Example: originDepth
				// 1.5 and endDepth −2.5 give t = (0.5 − 1.5)/(−4) = 0.25. When t is outside (0,1),
				// the line is dropped. This includes a zero denominator, because the resulting
				// infinity or NaN fails the test.
				double t = (0.5 - originDepth) / denominator;
				if (!(t > 0 && t < 1)) {
					continue;
				}
				endPoint = origin.add(endPoint.subtract(origin).scale(t));
			}
			out.add(new WorldEsp.Line(origin.x, origin.y, origin.z, endPoint.x, endPoint.y, endPoint.z,
					lineColor, lineWidth));
			if (stem.get()) {
				// The stem uses the interpolated feet position and the full bounding-box height,
				// and it is never clipped.
				out.add(new WorldEsp.Line(position.x, position.y, position.z,
						position.x, position.y + entity.getBbHeight(), position.z, lineColor, lineWidth));
			}
		}
	}

	/**
	 * Passing the exact filter is an extra requirement, not a replacement for the toggles. The
	 * order matters: friends are checked before Player, so only the Friends toggle governs them.
	 * Villager is checked before Enemy and LivingEntity. Non-living entities fall through to Other
	 * entities.
	 */
	private boolean shows(Entity entity) {
		if (exactFilter.get() && !entities.has(Entities.id(entity))) {
			return false;
		}
		if (friend(entity)) {
			return friendsOn.get();
		}
		if (entity instanceof Player) {
			return players.get();
		}
		if (entity instanceof Villager) {
			return villagers.get();
		}
		if (entity instanceof Enemy) {
			return mobs.get();
		}
		if (entity instanceof LivingEntity) {
			return passive.get();
		}
		return other.get();
	}

	/**
	 * Distance is the default branch, so any unmatched mode value colours by distance. The
	 * fraction passed is distance/48 capped at 1, so 24 m gives 0.5 and anything from 48 m on
	 * gives 1.0.
	 */
	private int color(Entity entity, double distance) {
		return switch (colorMode.get()) {
			case "Type" -> typeColor(entity);
			case "Health" -> Fx.lerp(0xFFFF453A, 0xFF34C759, Entities.healthFraction(entity));
			case "Theme" -> Theme.color(0.0);
			default -> Fx.lerp(0xFFFF453A, 0xFF34C759, Math.min(1.0, distance / 48.0));
		};
	}

	/**
	 * Uses the same precedence as shows. Each category has a fixed hue for Theme.color when the
	 * themed palette is on, and the matching colour setting otherwise.
	 */
	private int typeColor(Entity entity) {
		double hue;
		int fallback;
		if (friend(entity)) {
			hue = 0.55;
			fallback = friendColor.get();
		} else if (entity instanceof Player) {
			hue = 0.0;
			fallback = playerColor.get();
		} else if (entity instanceof Villager) {
			hue = 0.18;
			fallback = villagerColor.get();
		} else if (entity instanceof Enemy) {
			hue = 0.82;
			fallback = mobColor.get();
		} else if (entity instanceof LivingEntity) {
			hue = 0.35;
			fallback = passiveColor.get();
		} else {
			hue = 0.68;
			fallback = otherColor.get();
		}
		return themedTypes.get() ? Theme.color(hue) : fallback;
	}

	/**
	 * Only players can be friends, matched by game-profile name.
	 */
	private boolean friend(Entity entity) {
		return entity instanceof Player player && friends != null && friends.isFriend(player.getGameProfile().name());
	}
}
