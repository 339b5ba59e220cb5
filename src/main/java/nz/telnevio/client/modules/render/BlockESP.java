package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.BlockCatalog;
import nz.telnevio.client.util.BlockList;
import nz.telnevio.client.util.ChunkScan;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Boxes around blocks you choose, through walls. The chosen types come from
 * {@link EntitySelection}, driven by a block catalog.
 *
 * <p>One scan pass spreads across ticks chunk by chunk ({@link ChunkScan},
 * with a section-level palette reject so sections holding none of the chosen
 * blocks are skipped without a loop).
 *
 * <p>Only the nearest {@link #maxShown} blocks are drawn, and the list is only
 * rebuilt when the scan, the settings or the player's block position change.
 */
public final class BlockESP extends nz.telnevio.module.Module {
    private final EntitySelection blocks;
    private final NumberSetting range;
    private final NumberSetting maxShown;
    private final ModeSetting colorMode;
    private final ColorSetting color;
    private final ModeSetting style;
    private final NumberSetting fillOpacity;
    private final BoolSetting onlyBelow;
    private final NumberSetting belowY;

    /** A found block and its box colour. */
    private record Found(BlockPos pos, int color) {}

    private final BlockList list = new BlockList();

    /** Each block's colour on the map, for boxes drawn in the block's own colour. */
    private final Map<Block, Integer> natural = new IdentityHashMap<>();

    private final ChunkScan<Found> scan = new ChunkScan<>();
    private final List<Found> shown = new ArrayList<>();
    private List<WorldEsp.Box> boxes = List.of();
    private Set<Block> wanted = Set.of();

    public BlockESP() {
        super("Block ESP", Category.RENDER,
                "Shows boxes around the blocks you choose, through walls.");

        blocks = add(BlockCatalog.selection("Blocks",
                        "spawner, ancient_debris, diamond_ore, deepslate_diamond_ore")
                .describe("The blocks to box. Pick them from the list, with their icons."));
        range = add(new NumberSetting("Range", 64, 8, 256, 8, " m")
                .describe("Scan distance. Nearby chunks are scanned first."));
        maxShown = add(new NumberSetting("Max shown", 1024, 64, 4096, 64, "")
                .describe("Most blocks drawn at once, nearest first."));

        group();
        colorMode = add(new ModeSetting("Color", List.of("Block", "Custom"), "Block")
                .describe("Block colours each box like the block itself (its map colour). Custom uses one colour for all."));
        color = add(new ColorSetting("Custom color", 0xff5ac8fa).themed()
                .describe("Box colour.").visibleWhen(() -> colorMode.is("Custom")));
        style = add(new ModeSetting("Style", List.of("Box", "Outline", "Fill"), "Box")
                .describe("Box draws an outline with a light fill. Outline draws edges only. Fill draws a tinted block only."));
        fillOpacity = add(new NumberSetting("Fill opacity", 30, 5, 90, 5, "%")
                .visibleWhen(() -> !style.is("Outline")));

        group("Depth");
        onlyBelow = add(new BoolSetting("Only below Y", false)
                .describe("Shows only blocks below a height, for finds hidden deep underground. Deepslate starts at Y 0 in the Overworld."));
        belowY = add(new NumberSetting("Below Y", 0, -64, 320, 1, "")
                .describe("Blocks at or above this height are not shown.")
                .visibleWhen(onlyBelow::get));

        // Changing which blocks are found or how they are coloured restarts the scan.
        blocks.addListener(scan::clear);
        // Found entries carry a colour fixed at scan time, so colour changes need a rescan. Range
        // and style are applied later and need none.
        colorMode.addListener(scan::clear);
        color.addListener(scan::clear);

        on(TickEvent.class, event -> tick());
    }

    /** The box colour for a found block. */
    private int colorOf(net.minecraft.world.level.block.state.BlockState state) {
        // Alpha is dropped so outline and fill alpha can be OR'd in later.
        if (colorMode.is("Custom")) return color.get() & 0xffffff;

        // The block's map colour, so the box reads as "this colour of block
        // over there". Cached per block since it never changes.
        return natural.computeIfAbsent(state.getBlock(), block -> {
            int c = block.defaultBlockState()
                    .getMapColor(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
            // A map colour of 0 would draw black, so it falls back to white.
            return c == 0 ? 0xffffff : c;
        });
    }

    // -- scanning ------------------------------------------------------------

    /** Scans one chunk. Most sections fail the palette check without a loop. */
    private void scanChunk(net.minecraft.client.multiplayer.ClientLevel level,
                           net.minecraft.world.level.chunk.LevelChunk chunk, List<Found> out) {
        // Local copy, because tick() replaces the field every tick.
        Set<Block> wanted = this.wanted;
        if (wanted.isEmpty()) return;

        var sections = chunk.getSections();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();

        for (int s = 0; s < sections.length; s++) {
            var section = sections[s];
            if (section == null || section.hasOnlyAir()) continue;
            if (!section.maybeHas(state -> wanted.contains(state.getBlock()))) continue;

            // Section index to world Y, e.g. with min Y -64, section 4 starts at Y 0.
            int baseY = chunk.getMinY() + s * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        var state = section.getBlockState(x, y, z);
                        if (!wanted.contains(state.getBlock())) continue;
                        out.add(new Found(new BlockPos(baseX + x, baseY + y, baseZ + z),
                                colorOf(state)));
                    }
                }
            }
        }
    }

    // -- tick ----------------------------------------------------------------

    private int seenScan = -1;
    private long seenLook = -1;
    private BlockPos seenAt;

    private void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Leaving the world drops everything. A null seenAt forces a fresh ranking once a world is
        // back.
        if (player == null || mc.level == null) {
            scan.clear();
            shown.clear();
            boxes = List.of();
            seenAt = null;
            return;
        }

        // Rebuilt every tick from the setting. Changing the chosen blocks clears the scan through
        // its listener.
        wanted = list.of(blocks.get());

        // Range to a chunk radius, rounded up: 64 m gives 4 chunks, 65 m gives 5.
        int r = (int) Math.ceil(range.get());
        scan.tick((r + 15) / 16, 3, this::scanChunk);

        int cap = maxShown.getInt();
        // e.g. 30% gives about 77 of 255. Outline style has no fill.
        int fillAlpha = style.is("Outline") ? 0 : Math.round(fillOpacity.getFloat() / 100f * 255);
        boolean outline = !style.is("Fill");

        // The look key covers the settings that shape the output. The ranking
        // is only redone when the scan, the key or the player's block position
        // (by two blocks or more) changes.
        long key = ((long) r << 40 | (long) cap << 16 | fillAlpha << 1 | (outline ? 1 : 0)) * 31;
        // The +1000 keeps the offset nonzero for all allowed Y values (-64 to 320), so turning the
        // depth limit on always changes the key, even at Y 0.
        if (onlyBelow.get()) key += belowY.getInt() + 1000;

        BlockPos at = player.blockPosition();
        // Moving a single block does not re-rank. Two blocks or more does.
        if (scan.version() == seenScan && key == seenLook && seenAt != null && seenAt.distManhattan(at) < 2) {
            return;
        }
        seenScan = scan.version();
        seenLook = key;
        seenAt = at;

        // Nearest by distance from the eyes; blocks at or above the depth
        // limit count as infinitely far.
        Vec3 eye = player.getEyePosition();
        boolean deepOnly = onlyBelow.get();
        int deepY = belowY.getInt();
        // Infinity never falls within the r² limit passed below (64 m gives 4096), so those blocks
        // drop out.
        scan.nearest(f -> deepOnly && f.pos().getY() >= deepY
                        ? Double.POSITIVE_INFINITY
                        : f.pos().distToCenterSqr(eye),
                (double) r * r, cap, shown);

        List<WorldEsp.Box> out = new ArrayList<>(shown.size());
        for (Found f : shown) {
            // The box covers exactly the block.
            out.add(new WorldEsp.Box(new AABB(f.pos()),
                    outline ? (0xff000000 | f.color()) : 0,
                    (fillAlpha << 24) | f.color(),
                    outline ? 0.008f : 0));
        }

        boxes = out;
    }

    @Override
    protected void onDisable() {
        scan.clear();
        shown.clear();
        boxes = List.of();
        // Cleared like a world exit, so re-enabling starts a fresh scan and ranking.
        seenAt = null;
    }

    public void collect(List<WorldEsp.Box> out) {
        // Each tick builds a new boxes list rather than changing the old one, so callers always
        // get a complete one.
        if (isEnabled()) out.addAll(boxes);
    }
}
