/*
 * Highlights storage blocks and storage vehicles near the player with coloured boxes, optional
 * tracer lines and optional beams over spawners. Each tick, a chunk scan gathers block entities
 * whose block resolves to a ticked storage kind. A nearest-first list is then cut to the "Max
 * shown" limit and turned into cached boxes. Carts and chest boats are rebuilt from the entity
 * list every tick. The render-side methods `collect`, `collectCarts`, `emit` and `lines` only read
 * the `shown`, `carts` and `boxes` state that `tick` leaves behind, and they return nothing while
 * the module is disabled.
 */
package nz.telnevio.client.modules.render;

import it.unimi.dsi.fastutil.objects.Reference2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.LevelProjection;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.ChunkScan;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

import org.joml.Vector3f;

/**
 * Settings are registered in constructor order, so each `kind` call also fixes that kind's index
 * in `kinds`, its match priority and its place in the colour hash.
 */
public final class StorageESP extends nz.telnevio.module.Module {
    /** Dye name of a shulker box to the RGB it is drawn in when "Shulker dye colour" is on. */
    private static final Map<String, Integer> DYES = Map.ofEntries(
            Map.entry("white", 0xF9FFFE),
            Map.entry("orange", 0xF9801D),
            Map.entry("magenta", 0xC74EBD),
            Map.entry("light_blue", 0x3AB3DA),
            Map.entry("yellow", 0xFED83D),
            Map.entry("lime", 0x80C71F),
            Map.entry("pink", 0xF38BAA),
            Map.entry("gray", 0x474F52),
            Map.entry("light_gray", 0x9D9D97),
            Map.entry("cyan", 0x169C9C),
            Map.entry("purple", 0x8932B8),
            Map.entry("blue", 0x3C44AA),
            Map.entry("brown", 0x835432),
            Map.entry("green", 0x5E7C16),
            Map.entry("red", 0xB02E26),
            Map.entry("black", 0x1D1D21));

    private final NumberSetting range;
    private final NumberSetting maxShown;
    private final ModeSetting style;
    private final NumberSetting fillOpacity;
    private final NumberSetting lineWidth;
    private final BoolSetting tracers;

    private final BoolSetting shulkerDye;

    private final BoolSetting cartsOn;
    private final ColorSetting cartColor;

    private final BoolSetting onlyBelow;
    private final NumberSetting belowY;

    private final BoolSetting spawnerBeams;
    private final NumberSetting beamHeight;
    private final int spawnerKind;

    /** Per-type settings in registration order; the first matching kind wins. */
    private final List<Kind> kinds = new ArrayList<>();

    /**
     * Holds per-chunk hits between ticks; a hit's kind is an index into `kinds`, so the scan must
     * be cleared whenever that mapping changes.
     */
    private final ChunkScan<Hit> scan = new ChunkScan<>();
    /**
     * Filled by `scan.nearest` and read by beams and tracers; kept until the next recompute, so it
     * can lag the player by up to one block of Manhattan movement.
     */
    private final List<Hit> shown = new ArrayList<>();
    /**
     * Emptied at the start of every tick and refilled from the entity list, so it is never cached
     * across ticks.
     */
    private final List<Hit> carts = new ArrayList<>();
    /**
     * Replaced by a fresh list rather than edited, so `collect` always copies a complete set.
     */
    private List<WorldEsp.Box> boxes = List.of();

    /**
     * Together with `seenLook`, these record the scan version, settings hash and player block used
     * by the last nearest pass; the -1 and null starting values force the first pass to run.
     */
    private int seenScan = -1;
    private long seenLook = -1;
    private BlockPos seenAt;

    public StorageESP() {
        super("Storage ESP", Category.RENDER,
                "Highlights chests, shulker boxes, barrels, spawners and other storage "
                        + "through walls, up to your render distance.");
        range = add(new NumberSetting("Range", 256, 16, 1024, 16, " m")
                .describe("How far out storage is shown. Limited by the server's view distance."));
        maxShown = add(new NumberSetting("Max shown", 1024, 64, 4096, 64, "")
                .describe("Maximum boxes drawn at once, nearest first. Lower it if large bases "
                        + "cost frames."));

        group("Look");
        style = add(new ModeSetting("Style", List.of("Box", "Outline", "Fill"), "Box")
                .describe("Box draws an outline with a light fill. Outline draws edges only. "
                        + "Fill draws a tinted block only."));
        fillOpacity = add(new NumberSetting("Fill opacity", 18, 2, 80, 2, "%")
                .describe("How solid the fill is.")
                .visibleWhen(() -> !style.is("Outline")));
        lineWidth = add(new NumberSetting("Line width", 1.5, 1, 3, 0.5, " px")
                .describe("Outline thickness.").visibleWhen(() -> !style.is("Fill")));
        tracers = add(new BoolSetting("Tracers", false)
                .describe("Also draws a line from your crosshair to each container."));

        group("Depth");
        onlyBelow = add(new BoolSetting("Only below Y", false)
                .describe("Shows only storage below a height, for bases hidden deep underground. "
                        + "Deepslate starts at Y 0 in the Overworld."));
        belowY = add(new NumberSetting("Below Y", 0, -64, 320, 1, "")
                .describe("Storage at or above this height is not shown.")
                .visibleWhen(onlyBelow::get));

        group("Storage types");
        kind("Chests", true, 0xFFFFB347, "chest");
        kind("Trapped chests", true, 0xFFFF453A, "trapped_chest");
        kind("Ender chests", true, 0xFFAF52DE, "ender_chest");
        kind("Copper chests", true, 0xFFE0875A, "*copper_chest");
        kind("Barrels", true, 0xFFC08A5A, "barrel");
        Kind shulkers = kind("Shulkers", true, 0xFFFF6FD8, "shulker_box", "*_shulker_box");
        shulkerDye = add(new BoolSetting("Shulker dye colour", true)
                .describe("Draws each shulker box in its dye colour instead of the Shulkers "
                        + "colour.").visibleWhen(shulkers.on()::get));

        kind("Furnaces", false, 0xFF98989D, "furnace", "blast_furnace", "smoker");
        kind("Hoppers", false, 0xFF5E5CE6, "hopper");
        kind("Dispensers", false, 0xFF8E8E93, "dispenser", "dropper");
        kind("Crafters", false, 0xFFB0B3B8, "crafter");
        kind("Shelves", false, 0xFFA87B4F, "*_shelf", "chiseled_bookshelf");
        kind("Brewing stands", false, 0xFFFFD60A, "brewing_stand");
        Kind spawners = kind("Spawners", true, 0xFF34C759, "spawner", "trial_spawner", "vault");
        // Read right after the spawner kind is added, so this is that kind's index and the one
        // `emit` filters `shown` by.
        spawnerKind = kinds.size() - 1;
        spawnerBeams = add(new BoolSetting("Spawner beams", false)
                .describe("A pillar of light rising from each spawner, visible from far away and "
                        + "through terrain.").visibleWhen(spawners.on()::get));
        beamHeight = add(new NumberSetting("Beam height", 96, 8, 384, 8, " b")
                .describe("How far the pillars rise above the spawner.")
                .visibleWhen(() -> spawners.on().get() && spawnerBeams.get()));
        kind("Decorated pots", false, 0xFFD8A077, "decorated_pot");

        cartsOn = add(new BoolSetting("Minecarts & boats", true)
                .describe("Includes chest and hopper minecarts and chest boats."));
        cartColor = add(new ColorSetting("Minecart colour", 0xFFFFB347)
                .describe("Colour for storage minecarts and chest boats.")
                .visibleWhen(cartsOn::get));

        // Ticking a kind on or off changes which index each block resolves to, so both the block
        // cache and the already scanned hits are thrown away. Colour changes don't need this,
        // because `look()` folds colours into the redraw hash.
        for (Kind k : kinds) {
            k.on().addListener(() -> {
                kindOf.clear();
                scan.clear();
            });
        }
        on(TickEvent.class, e -> tick());
    }

    private Kind kind(String name, boolean defaultOn, int defaultColour, String... ids) {
        BoolSetting on = add(new BoolSetting(name, defaultOn)
                .describe("Show " + name.toLowerCase() + "."));
        ColorSetting colour = add(new ColorSetting(name + " colour", defaultColour)
                .describe("Colour for " + name.toLowerCase() + ".")
                .visibleWhen(on::get));
        Kind k = new Kind(on, colour, ids);
        kinds.add(k);
        return k;
    }

    private record Kind(BoolSetting on, ColorSetting color, String[] ids) {
        /**
         * An id starting with "*" matches any path ending in the rest of it, so "*_shulker_box"
         * takes "red_shulker_box" but not the bare "shulker_box", which has its own exact id.
         */
        boolean matches(String path) {
            for (String id : ids) {
                if (path.equals(id) || id.startsWith("*") && path.endsWith(id.substring(1))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Block to selected kind index, -1 for not wanted. */
    private final Reference2IntOpenHashMap<Block> kindOf = unknown();
    /** 0 for non-shulkers, otherwise the RGB from {@link #DYES}. */
    private final Reference2IntOpenHashMap<Block> dyeOf = unknown();
    private final Reference2BooleanOpenHashMap<EntityType<?>> cartTypes = new Reference2BooleanOpenHashMap<>();

    /**
     * The default return value lets one `getInt` call tell a missing block apart from a stored -1
     * (not wanted). `UNKNOWN` is a compile-time constant, so declaring it below this still gives
     * MIN_VALUE here.
     */
    private static Reference2IntOpenHashMap<Block> unknown() {
        Reference2IntOpenHashMap<Block> map = new Reference2IntOpenHashMap<>();
        map.defaultReturnValue(UNKNOWN);
        return map;
    }

    private static final int UNKNOWN = Integer.MIN_VALUE;

    /** One resolved container: a block in {@link #shown} or an entity box in {@link #carts}. */
    private record Hit(AABB bounds, int kind, int dye) {
    }

    /**
     * Resolving a block to a kind costs a registry lookup and several string matches, so the
     * answer is cached per block. Depends on which kinds are ticked, so the kind cache is
     * cleared whenever one of those settings changes.
     */
    private int kindOf(Block block) {
        // Kinds are tried in index order, so a path matched by two ticked kinds goes to the
        // earlier one; unticked kinds are skipped, which is why the result depends on the
        // settings.
        int cached = kindOf.getInt(block);
        if (cached != UNKNOWN) {
            return cached;
        }
        int result = -1;
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        for (int i = 0; i < kinds.size(); i++) {
            if (kinds.get(i).on().get() && kinds.get(i).matches(path)) {
                result = i;
                break;
            }
        }
        kindOf.put(block, result);
        // "_shulker_box" is 12 characters, so "light_blue_shulker_box" gives "light_blue" and
        // takes its RGB. Any other path, including a name missing from `DYES`, stores 0, which
        // `rgb` reads as "use the kind colour".
        dyeOf.put(block, path.endsWith("_shulker_box")
                ? DYES.getOrDefault(path.substring(0, path.length() - 12), 0) : 0);
        return result;
    }

    /**
     * The answer depends only on the entity type's registry path, so it is worked out once per
     * type and cached for good.
     */
    private boolean isCart(Entity entity) {
        EntityType<?> type = entity.getType();
        if (!cartTypes.containsKey(type)) {
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
            cartTypes.put(type, path.equals("chest_minecart")
                    || path.equals("hopper_minecart")
                    || path.contains("chest_boat") || path.contains("chest_raft"));
        }
        return cartTypes.getBoolean(type);
    }

    // ---- scanning --------------------------------------------------------

    private void tick() {
        // Clearing first means carts from the last tick never linger, even when the method returns
        // early below.
        carts.clear();
        Minecraft client = Minecraft.getInstance();
        // With no player or level, all derived state is dropped and `seenAt` is nulled, so the
        // first tick in a new world always recomputes.
        if (client.player == null || client.level == null) {
            scan.clear();
            shown.clear();
            boxes = List.of();
            seenAt = null;
            return;
        }
        int dist = (int) Math.ceil(VisualRange.of(range.get()));
        // The block radius is rounded up to whole chunks. For example, a distance of 100 gives
        // (100 + 15) / 16 = 7 chunks. Only block-entity positions are checked, and deflate pulls
        // each face in by 0.025 so that boxes of touching containers don't share faces.
        scan.tick((dist + 15) / 16, 24, (level, chunk, out) -> {
            for (BlockPos pos : chunk.getBlockEntities().keySet()) {
                Block block = chunk.getBlockState(pos).getBlock();
                int kind = kindOf(block);
                if (kind >= 0) {
                    out.add(new Hit(new AABB(pos).deflate(0.025), kind, dyeOf.getInt(block)));
                }
            }
        });

        // Squared, so it can be compared straight with `distanceToSqr` without a square root.
        double limit = (double) dist * dist;
        Vec3 eye = client.player.getEyePosition();
        if (cartsOn.get()) {
            for (Entity entity : client.level.entitiesForRendering()) {
                if (isCart(entity) && entity.distanceToSqr(eye) <= limit
                        && deepEnough(entity.getBoundingBox())) {
                    carts.add(new Hit(entity.getBoundingBox(), -1, 0));
                }
            }
        }

        // The nearest set is only recomputed when the scan, the look settings or the
        // player's block position changed since the last pass.
        int keep = maxShown.getInt();
        // The +1000 offset keeps an active depth filter from hashing like an inactive one. With
        // "Below Y" between -64 and 320, the term runs from 936 to 1320 and is never 0.
        long look = look() * 31 + dist * 4099L + keep;
        look = look * 31 + (onlyBelow.get() ? belowY.getInt() + 1000 : 0);
        BlockPos at = client.player.blockPosition();
        // Moving one block, e.g. a single step along X, keeps the old list; a Manhattan move of 2
        // or more, or any scan or settings change, rebuilds it.
        if (scan.version() == seenScan && look == seenLook && seenAt != null
                && seenAt.distManhattan(at) < 2) {
            return;
        }
        seenScan = scan.version();
        seenLook = look;
        seenAt = at;
        // Hits that fail the depth filter are scored as infinity, which is greater than any finite
        // `limit`.
        scan.nearest(h -> deepEnough(h.bounds()) ? h.bounds().distanceToSqr(eye)
                : Double.POSITIVE_INFINITY, limit, keep, shown);
        List<WorldEsp.Box> next = new ArrayList<>(shown.size());
        for (Hit hit : shown) {
            next.add(box(hit));
        }
        boxes = next;
    }

    /**
     * Compares the box bottom, so a chest at block Y -1 (minY about -0.975 after deflation) passes
     * "Below Y" 0, while one at Y 0 does not.
     */
    private boolean deepEnough(AABB box) {
        return !onlyBelow.get() || box.minY < belowY.get();
    }

    /**
     * Mixes every setting that changes how a box looks into one number, so `tick` rebuilds boxes
     * when any of them changes; the hit positions don't enter it.
     */
    private long look() {
        long look = style.index() * 131L + Math.round(fillOpacity.getFloat() * 10) * 17L
                + Math.round(lineWidth.getFloat() * 100)
                + (shulkerDye.get() ? 7919 : 0);
        for (Kind k : kinds) {
            look = look * 31 + k.color().get();
        }
        return look;
    }

    // ---- drawing ---------------------------------------------------------

    private WorldEsp.Box box(Hit hit) {
        // The fill alpha comes from the percentage: 18% gives round(0.18 × 255) = 46. "Outline"
        // forces it to 0, and "Fill" gives a 0 edge colour and 0 width.
        int alpha = style.is("Outline") ? 0
                : Math.round(fillOpacity.getFloat() / 100f * 255f);
        boolean outline = !style.is("Fill");
        int rgb = rgb(hit);
        // The edge colour uses a fixed alpha of 0xE6 over the same RGB, and the width is the pixel
        // setting divided by 100, so 1.5 px becomes 0.015.
        return new WorldEsp.Box(hit.bounds(), outline ? 0xE6000000 | rgb : 0,
                alpha << 24 | rgb, outline ? lineWidth.getFloat() / 100f : 0f);
    }

    /**
     * Carts are stored with kind -1, so they take the minecart colour. A shulker's dye is used
     * only while the dye setting is on, and any other hit takes its kind's colour; the alpha byte
     * is always masked off.
     */
    private int rgb(Hit hit) {
        if (hit.kind() < 0) {
            return cartColor.get() & 0xFFFFFF;
        }
        if (hit.dye() != 0 && shulkerDye.get()) {
            return hit.dye();
        }
        return kinds.get(hit.kind()).color().get() & 0xFFFFFF;
    }

    /**
     * Nulling `seenAt` makes the next enabled tick rebuild the list even if nothing else changed.
     */
    @Override
    protected void onDisable() {
        scan.clear();
        shown.clear();
        carts.clear();
        boxes = List.of();
        seenAt = null;
    }

    public void collect(List<WorldEsp.Box> out) {
        if (!isEnabled()) {
            return;
        }
        out.addAll(boxes);
    }

    /**
     * Boxes are built on each call because `carts` is rebuilt every tick, so there is no cached
     * list to reuse.
     */
    public void collectCarts(List<WorldEsp.Box> out) {
        if (!isEnabled()) {
            return;
        }
        for (Hit cart : carts) {
            out.add(box(cart));
        }
    }

    /**
     * Spawner-kind hits are drawn only from `shown`, so beams obey the range, depth and "Max
     * shown" limits too.
     */
    public void emit(Fx fx, float partialTick) {
        if (!isEnabled() || !spawnerBeams.get() || spawnerKind < 0
                || !kinds.get(spawnerKind).on().get() || shown.isEmpty()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();

        // At most the nearest 128 spawners get a beam.
        List<Hit> beams = new ArrayList<>();
        for (Hit hit : shown) {
            if (hit.kind() == spawnerKind) {
                beams.add(hit);
            }
        }
        final int cap = 128;
        // Sorting happens only past the cap, so in the usual case the list keeps the order `shown`
        // already has.
        if (beams.size() > cap) {
            beams.sort(Comparator.comparingDouble(
                    b -> b.bounds().distanceToSqr(eye)));
            beams = beams.subList(0, cap);
        }

        // These modes are switched back off after the loop, so draws that come later are not
        // affected.
        fx.throughWalls(true);
        fx.additive(true);
        double height = beamHeight.get();
        for (Hit hit : beams) {
            AABB b = hit.bounds();
            double cx = (b.minX + b.maxX) * 0.5;
            double cz = (b.minZ + b.maxZ) * 0.5;
            int rgb = rgb(hit);
            // Each spawner gets a narrow beam over the full height that fades from alpha 210 to 0,
            // plus a wider, fainter glow (alpha 50) over the lowest 40% of that height.
            fx.softBeam(cx, b.maxY, cz, cx, b.maxY + height, cz, 0.22,
                    Fx.withAlpha(rgb, 210), Fx.withAlpha(rgb, 0));
            fx.softBeam(cx, b.maxY, cz, cx, b.maxY + height * 0.4, cz, 0.7,
                    Fx.withAlpha(rgb, 50), Fx.withAlpha(rgb, 0));
        }
        fx.additive(false);
        fx.throughWalls(false);
    }

    public void lines(List<WorldEsp.Line> out, CameraRenderState camera, float partialTick) {
        if (!isEnabled() || !tracers.get() || camera.pos == null) {
            return;
        }
        // Tracers start 1.5 ahead of the camera, at the offset from `LevelProjection.ahead` when
        // there is one, else straight along the view direction.
        Vec3 forward = Vec3.directionFromRotation(camera.xRot, camera.yRot);
        Vector3f hand = LevelProjection.ahead(1.5f);
        Vec3 eye = hand != null ? camera.pos.add(hand.x, hand.y, hand.z)
                : camera.pos.add(forward.scale(1.5));
        tracers(out, shown, camera.pos, forward, eye);
        tracers(out, carts, camera.pos, forward, eye);
    }

    private void tracers(List<WorldEsp.Line> out, List<Hit> list, Vec3 camera, Vec3 forward,
            Vec3 eye) {
        final double startDepth = 1.5;
        for (Hit hit : list) {
            AABB box = hit.bounds();
            double x = (box.minX + box.maxX) * 0.5;
            double y = (box.minY + box.maxY) * 0.5;
            double z = (box.minZ + box.maxZ) * 0.5;
            // Lines to targets near or behind the camera are cut where they reach a depth
            // of 0.5 in front of it; lines that never get there are skipped.
            double dist = (x - camera.x) * forward.x + (y - camera.y) * forward.y
                    + (z - camera.z) * forward.z;
            if (dist < startDepth - 1) {
                double keep = (startDepth - 1 - startDepth) / (dist - startDepth);
                if (!(keep > 0 && keep < 1)) {
                    continue;
                }
                x = eye.x + (x - eye.x) * keep;
                y = eye.y + (y - eye.y) * keep;
                z = eye.z + (z - eye.z) * keep;
            }
            // Tracers use a fixed alpha of 0xB4 and width 1.2 over the same RGB as the box,
            // whatever the style settings are.
            out.add(new WorldEsp.Line(eye.x, eye.y, eye.z, x, y, z, 0xB4000000 | rgb(hit), 1.2f));
        }
    }
}
