/*
 * Picks which entities near the player to highlight and draws them as an outline glow, boxes or
 * beams. Dropped item stacks are filtered by an all-or-list mode, and experience orbs and arrows
 * can be added. The one live instance sits in a static field so the static hooks glows and
 * outlineColor can read its settings. glows, collect and emit all filter through matches, and
 * those three plus outlineColor pick their ARGB value through colour, so changing either method
 * changes every style at once.
 */
package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.Entities;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/** Dropped items show through walls. Optional beams mark items from far away. */
public final class ItemESP extends nz.telnevio.module.Module {
	/**
	 * Null until the constructor finishes. Readers copy it into a local first so the null check
	 * and the later use see the same object.
	 */
	private static volatile ItemESP instance;

	private final ModeSetting which;
	private final EntitySelection selected;
	private final BoolSetting xp;
	private final BoolSetting arrows;
	private final ModeSetting style;
	private final ModeSetting colors;
	private final ColorSetting custom;
	private final NumberSetting range;
	private final BoolSetting beams;
	private final NumberSetting height;
	private final NumberSetting width;
	private final BoolSetting halo;
	private final BoolSetting pulse;
	private final NumberSetting brightness;
	private final BoolSetting beamsThroughWalls;

	public ItemESP() {
		super("Item ESP", Category.RENDER, "Highlights dropped items through walls, either all of them or only the ones you choose, with optional boxes and beams.");

		group("Items");
		// Compared by string in matches: only "Selected items" turns on the list filter.
		which = add(new ModeSetting("Highlight", List.of("All items", "Selected items"), "All items")
				.describe("All items highlights every drop. Selected items only highlights items in your list."));
		// Holds namespaced ids such as "minecraft:diamond", which matches looks up with
		// Entities.id of the stack's item.
		selected = add(new EntitySelection("Selected items", defaultItems())
				.items().describe("Items highlighted when Highlight is set to Selected items.")
				.visibleWhen(() -> which.is("Selected items")));
		xp = add(new BoolSetting("XP orbs", false).describe("Also highlights experience orbs."));
		arrows = add(new BoolSetting("Arrows", false).describe("Also highlights arrows stuck in the ground."));
		// Passed through VisualRange.of before use, so the raw value is not the exact cutoff.
		range = add(new NumberSetting("Range", 64.0, 8, 512, 8, " m").describe("Only highlights items within this distance."));

		group("Look");
		// "Box" turns off glows, "Glow" turns off collect, and "Glow + box" leaves both on.
		style = add(new ModeSetting("Style", List.of("Glow", "Box", "Glow + box"), "Glow")
				.describe("Glow draws an outline around the item through walls. Box draws a box around it. Both draws both."));
		colors = add(new ModeSetting("Color", List.of("Theme", "Custom", "Rarity"), "Theme")
				.describe("Theme uses your accent colours. Custom uses the colour below. Rarity uses gold for valuable items and vanilla rarity colours for the rest."));
		custom = add(new ColorSetting("Custom color", 0xff34c759).describe("Colour used when Color is Custom.")
				.visibleWhen(() -> colors.is("Custom")));

		group("Beams");
		beams = add(new BoolSetting("Beams", false).describe("A beam above each highlighted item, visible from far away."));
		height = add(new NumberSetting("Beam height", 1.4, 0.3, 6.0, 0.1, " b").describe("How tall the beams are.").visibleWhen(beams::get));
		width = add(new NumberSetting("Beam width", 0.14, 0.02, 0.6, 0.02, " b").describe("How thick the beams are.").visibleWhen(beams::get));
		halo = add(new BoolSetting("Halo", true).describe("A glow and ring around the item at the base of the beam.").visibleWhen(beams::get));
		pulse = add(new BoolSetting("Pulse", false).describe("Slowly pulses the beams.").visibleWhen(beams::get));
		brightness = add(new NumberSetting("Brightness", 80, 10, 100, 5, "%").describe("How bright the beams are.").visibleWhen(beams::get));
		beamsThroughWalls = add(new BoolSetting("Beams through walls", true).describe("Shows beams through terrain.").visibleWhen(beams::get));
		group();
		// Set last, so the static hooks never see a module whose settings are still null.
		instance = this;
	}

	/**
	 * Builds 35 ids: the 19 fixed ones plus one dyed shulker box for each of the 16 colour names.
	 * The list is mutable.
	 */
	private static List<String> defaultItems() {
		List<String> items = new ArrayList<>(List.of("minecraft:totem_of_undying", "minecraft:elytra",
				"minecraft:enchanted_golden_apple", "minecraft:golden_apple", "minecraft:diamond",
				"minecraft:netherite_ingot", "minecraft:netherite_scrap", "minecraft:ancient_debris",
				"minecraft:nether_star", "minecraft:end_crystal", "minecraft:ender_pearl",
				"minecraft:experience_bottle", "minecraft:shulker_box", "minecraft:netherite_helmet",
				"minecraft:netherite_chestplate", "minecraft:netherite_leggings", "minecraft:netherite_boots",
				"minecraft:netherite_sword", "minecraft:netherite_pickaxe"));
		for (String colour : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
				"light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
			// For example, "lime" becomes "minecraft:lime_shulker_box".
			items.add("minecraft:" + colour + "_shulker_box");
		}
		return items;
	}

	/**
	 * Shared filter for glow, boxes and beams. It needs a player and a living entity within range.
	 * Item stacks are checked against the mode and the list, while orbs and arrows depend only on
	 * their toggles. Any other entity is rejected.
	 */
	private boolean matches(Entity entity) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || !entity.isAlive()) return false;
		double reach = VisualRange.of(range.get());
		// Compares squared distances, so no square root is needed.
		if (entity.distanceToSqr(client.player) > reach * reach) return false;
		if (entity instanceof ItemEntity item) {
			var stack = item.getItem();
			// Empty stacks never match. In "All items" mode any other stack passes without a list
			// lookup.
			return !stack.isEmpty() && (which.is("All items") || selected.has(Entities.id(stack.getItem())));
		}
		if (entity instanceof ExperienceOrb) return xp.get();
		return entity instanceof AbstractArrow && arrows.get();
	}

	/**
	 * Static hook for outline rendering. It is false when the module is missing or disabled, when
	 * the style is Box, or when the entity fails matches.
	 */
	public static boolean glows(Entity entity) {
		ItemESP module = instance;
		return module != null && module.isEnabled() && !module.style.is("Box") && module.matches(entity);
	}

	public static int outlineColor(Entity entity) {
		ItemESP module = instance;
		if (module == null) return 0xffffff;
		// The phase spreads theme colours by entity id: id 100 gives 1.7. The alpha is stripped so
		// only RGB is returned. The fallback is white.
		return module.colour(entity, entity.getId() * 0.017) & 0xffffff;
	}

	/**
	 * Rarity mode falls back to the theme colour for orbs and arrows, since they carry no stack.
	 */
	private int colour(Entity entity, double phase) {
		return switch (colors.get()) {
			case "Custom" -> custom.get();
			case "Rarity" -> entity instanceof ItemEntity item ? rarity(item.getItem()) : Theme.color(phase);
			default -> Theme.color(phase);
		};
	}

	/** Gold for valuable items, otherwise a colour per vanilla rarity. */
	private static int rarity(ItemStack stack) {
		// Valuable items take precedence over vanilla rarity.
		if (valuable(stack)) return 0xffe9b949;
		return switch (stack.getRarity()) {
			case EPIC -> 0xffe080ff;
			case RARE -> 0xff6fe8ff;
			case UNCOMMON -> 0xfff2f26a;
			// COMMON and any other rarity.
			default -> 0xffdce6f2;
		};
	}

	/** Enchanted items and a fixed set of high-value items. */
	private static boolean valuable(ItemStack stack) {
		if (stack.isEnchanted()) return true;
		// Only the path is compared, so the namespace is ignored. For example, "diamond_sword"
		// passes through the "diamond_" prefix.
		String name = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		return name.equals("totem_of_undying") || name.equals("elytra") || name.equals("enchanted_golden_apple")
				|| name.equals("nether_star") || name.equals("ancient_debris") || name.equals("dragon_egg")
				|| name.endsWith("shulker_box") || name.startsWith("netherite_") || name.startsWith("diamond_")
				|| name.equals("diamond") || name.equals("diamond_block");
	}

	/** Boxes for every style other than Glow. */
	public void collect(List<WorldEsp.Box> boxes) {
		// The Glow style adds no boxes.
		if (!isEnabled() || style.is("Glow")) return;
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null) return;
		for (Entity entity : client.level.entitiesForRendering()) {
			if (!matches(entity)) continue;
			Vec3 origin = entity.position();
			// The bounding box is translated by the offset between getPosition(1.0F) and
			// position().
			AABB box = entity.getBoundingBox().move(entity.getPosition(1.0F).subtract(origin));
			int rgb = colour(entity, entity.getId() * 0.017);
			// The outline is fully opaque. The fill keeps the same RGB at alpha 0x46, which is 70
			// of 255.
			boxes.add(new WorldEsp.Box(box, 0xff000000 | rgb & 0xffffff, 0x46000000 | rgb & 0xffffff, 0.008F));
		}
	}

	/**
	 * Beams are drawn only for item stacks, never for orbs or arrows. Additive blending is
	 * switched on for the loop and off after it.
	 */
	public void emit(Fx fx, float partialTick) {
		Minecraft client = Minecraft.getInstance();
		if (!isEnabled() || !beams.get() || client.level == null || client.player == null) return;
		fx.throughWalls(beamsThroughWalls.get());
		fx.additive(true);
		// Maps the percentage onto 0–255: 80% gives 204.
		float base = 255.0F * brightness.getFloat() / 100.0F;
		// Wraps nanoTime into a 60-second window so the sine arguments stay small.
		double seconds = System.nanoTime() % 60_000_000_000L / 1_000_000_000.0;
		for (Entity entity : client.level.entitiesForRendering()) {
			if (!(entity instanceof ItemEntity item) || !matches(entity)) continue;
			Vec3 at = item.getPosition(partialTick);
			int rgb = colour(entity, entity.getId() * 0.017);
			// Ramps from 0 to 1 over the item's first eight age units: age 4 gives 0.5.
			float age = Math.min(1.0F, item.getAge() / 8.0F);
			// Varies between 0.64 and 1.0, and the entity id offsets each item's phase.
			float breath = pulse.get() ? (float) (0.82 + 0.18 * Math.sin(seconds * 2.2 + entity.getId())) : 1.0F;
			// With base 204 and breath 1, a fresh item gets about 71 and a settled one gets 204.
			float alpha = base * breath * (0.35F + 0.65F * age);
			// Beams grow taller as they dim: breath 0.64 multiplies the height by 1.36. A fresh
			// item starts at 40% height.
			double rise = height.get() * (0.4 + 0.6 * age) * (2.0F - breath);
			double thickness = width.get();

			// Core beam starting 0.08 above the item and fading to zero alpha at its top.
			fx.softBeam(at.x, at.y + 0.08, at.z, at.x, at.y + 0.08 + rise, at.z,
					thickness, Fx.withAlpha(rgb, alpha), Fx.withAlpha(rgb, 0.0F));
			// Wider, fainter glow: 2.6 times as thick, 22% of the alpha and 55% of the height.
			fx.softBeam(at.x, at.y + 0.08, at.z, at.x, at.y + 0.08 + rise * 0.55, at.z,
					thickness * 2.6, Fx.withAlpha(rgb, alpha * 0.22F), Fx.withAlpha(rgb, 0.0F));
			if (halo.get()) {
				fx.orb(at.x, at.y + 0.22, at.z, 0.20 + 0.06 * breath, Fx.withAlpha(rgb, alpha * 0.8F));
				// Ring radius swings between 0.29 and 0.39, and the inner edge sits 0.05 inside
				// it.
				double ring = 0.34 + 0.05 * Math.sin(seconds * 1.7 + entity.getId());
				fx.ring(at.x, at.y + 0.03, at.z, ring - 0.05, ring, rgb & 0xffffff,
						Fx.withAlpha(rgb, alpha * 0.5F), 28);
			}
		}
		fx.additive(false);
	}
}
