package nz.telnevio.client.modules.render;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.ChunkScan;
import nz.telnevio.client.util.Place;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/** Boxes around ores through walls, coloured by ore type.
 *
 *  <p>Ores are found by scanning loaded sections for block names ending in
 *  {@code _ore} plus {@code ancient_debris}. "Exposed only" keeps just the ores
 *  touching air or fluid. */
public final class OreESP extends nz.telnevio.module.Module {

    private final NumberSetting range = add(new NumberSetting("Range", 64.0, 8.0, 256.0, 8.0, " m")
            .describe("Scan distance. Nearby chunks are scanned first."));
    private final NumberSetting maxShown = add(new NumberSetting("Max shown", 1024.0, 64.0, 4096.0, 64.0, "")
            .describe("Maximum ores drawn at once, nearest first."));
    private final BoolSetting exposedOnly = add(new BoolSetting("Exposed only", false)
            .describe("Only shows ores touching air or water. Servers with anti-xray (such as DonutSMP) send fake ores inside stone, but exposed ores in caves are real."));
    private final ModeSetting style = add(new ModeSetting("Style", java.util.List.of("Box", "Outline", "Fill"), "Box")
            .describe("Box draws an outline with a light fill. Outline draws edges only. Fill draws a tinted block only."));
    private final NumberSetting fillOpacity = add(new NumberSetting("Fill opacity", 35.0, 5.0, 90.0, 5.0, "%")
            .visibleWhen(() -> !style.is("Outline")));

    private record Kind(String word, BoolSetting on, int color) {}

    private record Ore(BlockPos pos, int color) {}

    private final java.util.List<Kind> kinds = new java.util.ArrayList<>();
    private final Reference2IntOpenHashMap<Block> colors = unknownColors();
    private final ChunkScan<Ore> scan = new ChunkScan<>();
    private final List<Ore> shown = new ArrayList<>();
    private java.util.List<WorldEsp.Box> boxes = java.util.List.of();
    private int seenScan = -1;
    private long seenLook = -1L;
    private net.minecraft.core.BlockPos seenAt;

    public OreESP() {
        super("Ore ESP", Category.RENDER,
                "Shows boxes around ores through walls, coloured by ore type. No resource pack needed.");
        group();
        kind("diamond", "Diamonds", true, 0x5AC8FA);
        kind("gold", "Gold", true, 0xFFD60A);
        kind("iron", "Iron", true, 0xD8A077);
        kind("copper", "Copper", false, 0xE0773B);
        kind("coal", "Coal", false, 0x3A3A3C);
        kind("redstone", "Redstone", true, 0xFF453A);
        kind("lapis", "Lapis", true, 0x0A84FF);
        kind("emerald", "Emeralds", true, 0x34C759);
        kind("quartz", "Quartz", true, 0xF2F2F7);
        kind("debris", "Debris", true, 0xAF52DE);
        exposedOnly.addListener(scan::clear);
        on(TickEvent.class, e -> tick());
    }

    private void kind(String word, String label, boolean defaultOn, int color) {
        BoolSetting setting = add(new BoolSetting(label, defaultOn).describe("Show " + label.toLowerCase() + " ore."));
        setting.addListener(() -> {
            colors.clear(); // a toggle changes which ores are shown
            scan.clear();
        });
        kinds.add(new Kind(word, setting, color));
    }

    private static Reference2IntOpenHashMap<Block> unknownColors() {
        Reference2IntOpenHashMap<Block> map = new Reference2IntOpenHashMap<>();
        map.defaultReturnValue(-1);
        return map;
    }

    /** Ore colour for a block, or 0 when it is not a shown ore. */
    private int colorOf(BlockState state) {
        Block block = state.getBlock();
        int hit = colors.getInt(block);
        if (hit != -1) return hit;
        int found = lookUp(block);
        colors.put(block, found);
        return found;
    }

    private int lookUp(Block block) {
        String name = Place.path(block.defaultBlockState());
        if (!name.endsWith("_ore") && !name.equals("ancient_debris")) return 0;
        for (Kind kind : kinds) {
            if (name.contains(kind.word())) return kind.on().get() ? kind.color() : 0;
        }
        return 0; // an ore the options do not list stays hidden rather than guessed
    }

    /** Finds ores in one chunk, skipping sections whose palette holds no shown ore. */
    private void scanChunk(ClientLevel level, LevelChunk chunk, List<Ore> out) {
        LevelChunkSection[] sections = chunk.getSections();
        int ox = chunk.getPos().getMinBlockX();
        int oz = chunk.getPos().getMinBlockZ();
        boolean exposed = exposedOnly.get();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int sy = 0; sy < sections.length; sy++) {
            LevelChunkSection section = sections[sy];
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> colorOf(state) != 0)) continue;
            int baseY = chunk.getMinY() + sy * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int c = colorOf(section.getBlockState(x, y, z));
                        if (c == 0) continue;
                        mp.set(ox + x, baseY + y, oz + z);
                        if (exposed && !touchesOpen(level, mp)) continue;
                        out.add(new Ore(mp.immutable(), c));
                    }
                }
            }
        }
    }

    private static boolean touchesOpen(ClientLevel level, BlockPos pos) {
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            BlockState next = level.getBlockState(pos.relative(dir));
            if (next.isAir() || !next.getFluidState().isEmpty()) return true;
        }
        return false;
    }

    private void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            scan.clear();
            shown.clear();
            boxes = java.util.List.of();
            seenAt = null;
            return;
        }
        int range = (int) Math.ceil(this.range.get());
        scan.tick((range + 15) / 16, 3, this::scanChunk);
        // Rebuild the boxes only when the scan, the look settings or the
        // player's block position has changed.
        int cap = maxShown.getInt();
        int fill = style.is("Outline") ? 0 : Math.round(fillOpacity.getFloat() / 100f * 255f);
        boolean outline = !style.is("Fill");
        long look = (long) range << 40 | (long) cap << 16 | fill << 1 | (outline ? 1 : 0);
        net.minecraft.core.BlockPos playerPos = player.blockPosition();
        if (scan.version() == seenScan && look == seenLook && seenAt != null
                && seenAt.distManhattan(playerPos) < 2) {
            return;
        }
        seenScan = scan.version();
        seenLook = look;
        seenAt = playerPos;
        Vec3 eye = player.getEyePosition();
        scan.nearest(o -> o.pos().distToCenterSqr(eye), (double) range * range, cap, shown);
        java.util.List<WorldEsp.Box> next = new java.util.ArrayList<>(shown.size());
        for (Ore ore : shown) {
            next.add(new WorldEsp.Box(new AABB(ore.pos()),
                    outline ? 0xFF000000 | ore.color() : 0,
                    (fill << 24) | ore.color(),
                    outline ? 0.008f : 0f));
        }
        boxes = next;
    }

    @Override
    protected void onDisable() {
        scan.clear();
        shown.clear();
        boxes = java.util.List.of();
        seenAt = null;
    }

    /** Adds the current boxes to the given list while the module is enabled. */
    public void collect(java.util.List<WorldEsp.Box> out) {
        if (isEnabled()) out.addAll(boxes);
    }
}
