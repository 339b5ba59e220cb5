/*
 * Draws a highlight box around the block under the crosshair and builds an info card for that
 * block. On each call to collect, target finds the hit block, bounds turns it into either the full
 * shape box or a thin slab on the hit face, and the six coordinates in shown ease toward it using
 * real elapsed time before the coloured box is appended. info returns a card made by build and
 * reuses the cached one while the game tick, block state, held stack, setting flags, face,
 * position and level all still match. coords and trim format the card's text.
 */
package nz.telnevio.client.modules.render;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import nz.telnevio.client.hud.BlockInfo;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * The classic wireframe box around the block you're looking at.
 */
public final class BlockHighlight extends Module
{
    private final ModeSetting shape, thickness;
    private final BoolSetting outline, fill, glide;
    private final ColorSetting color, fillColor;
    private final NumberSetting fillOpacity;

    // Where the box is drawn right now, eased towards the target.
    private final double[] shown = new double[6];
    /**
     * When false, the next box is copied straight into shown with no easing. It is cleared
     * whenever the module is off or nothing is targeted, so the first block aimed at snaps into
     * place.
     */
    private boolean hasShown;
    /** Frame timing is real time. */
    private long lastNanos = System.nanoTime();

    private final BoolSetting info, infoMining, infoCoords, infoDetails;

    // The info card is cached and only rebuilt when the tick, block, held item, settings,
    // face, position or level change.
    private BlockInfo cachedInfo;
    /**
     * Game time is part of the cache key, so the card is rebuilt at least once per game tick even
     * when nothing else changes.
     */
    private long cachedTick;
    private BlockState cachedState;
    /**
     * Compared by reference, so a different stack object counts as a change even if it holds the
     * same item.
     */
    private ItemStack cachedHeld;
    private int cachedFlags;
    private Direction cachedFace;
    private BlockPos cachedPos;
    /**
     * Kept only for a reference comparison, so a world change forces a rebuild even at identical
     * coordinates.
     */
    private Object cachedLevel;

    public BlockHighlight()
    {
        super("Block Highlight", Category.RENDER,
                "Outlines or fills the block you are looking at, with an optional info card.");
        shape = add(new ModeSetting("Shape", List.of("Cube", "Face"), "Cube")
                .describe("Cube highlights the whole block. Face highlights only the side you are aiming at."));
        outline = add(new BoolSetting("Outline", true).describe("Draws the edges."));
        color = add(new ColorSetting("Color", 0xFFFF5A5A).themed().describe("Outline colour.").visibleWhen(outline::get));
        thickness = add(new ModeSetting("Line width", List.of("Thin", "Medium", "Thick"), "Thin")
                .describe("Outline thickness.").visibleWhen(outline::get));

        fill = add(new BoolSetting("Filled", false).describe("Fills the block or face with colour."));
        fillColor = add(new ColorSetting("Fill color", 0xFFE9B949).themed().describe("Fill colour.").visibleWhen(fill::get));
        fillOpacity = add(new NumberSetting("Fill opacity", 22, 3, 90, 1, "%")
                .describe("How solid the fill is.").visibleWhen(fill::get));

        glide = add(new BoolSetting("Glide", true).describe("Slides between blocks instead of jumping."));

        group();
        info = add(new BoolSetting("Block info", true)
                .describe("A card next to the block showing what it is and how long it takes to mine. "
                        + "Its position (follow the block, or a fixed spot) is set in Client > HUD."));
        infoMining = add(new BoolSetting("Mining time", true)
                .describe("Time to break it with your held item, and whether it drops.").visibleWhen(info::get));
        infoCoords = add(new BoolSetting("Coordinates", true).describe("The block's position.")
                .visibleWhen(info::get));
        infoDetails = add(new BoolSetting("Details", false)
                .describe("Hardness, blast resistance and light level.").visibleWhen(info::get));
    }

    /** The block the crosshair is on, or null. */
    private BlockHitResult target(Minecraft mc)
    {
        // Yields null when there is no world, when the hit is not a block hit, or when the block
        // hit is a miss.
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() == HitResult.Type.MISS) return null;
        return hit;
    }

    /** The box to draw: the whole block, or just the hit face sticking out a hair. */
    private AABB bounds(Minecraft mc, BlockHitResult hit)
    {
        BlockPos pos = hit.getBlockPos();
        VoxelShape s = mc.level.getBlockState(pos).getShape(mc.level, pos);
        // The shape is in block-local space and must be moved by pos. For example, a bottom slab
        // at (10, 64, -3) spans y 64 to 64.5. An empty shape falls back to the full unit cube.
        AABB box = s.isEmpty() ? new AABB(pos) : s.bounds().move(pos);
        if (!shape.is("Face")) return box;

        // Paint the face just off the block, so it does not z-fight the faces
        // around it.
        double g = 0.003;
        // Each of the six directions builds a slab 0.003 thick just outside that face. For UP on a
        // full block at y 64, the slab spans y 65 to 65.003.
        return switch (hit.getDirection())
        {
            case UP -> new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + g, box.maxZ);
            case DOWN -> new AABB(box.minX, box.minY - g, box.minZ, box.maxX, box.minY, box.maxZ);
            case NORTH -> new AABB(box.minX, box.minY, box.minZ - g, box.maxX, box.maxY, box.minZ);
            case SOUTH -> new AABB(box.minX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ + g);
            case WEST -> new AABB(box.minX - g, box.minY, box.minZ, box.minX, box.maxY, box.maxZ);
            case EAST -> new AABB(box.maxX, box.minY, box.minZ, box.maxX + g, box.maxY, box.maxZ);
        };
    }

    /** Adds the box around the block you are looking at, optionally tinted. */
    public void collect(List<WorldEsp.Box> boxes)
    {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 s. After a stall, k then reaches about 0.91 instead of
        // nearly 1. lastNanos is updated even when nothing is drawn.
        double dt = Math.min((now - lastNanos) / 1_000_000_000.0, 0.1);
        lastNanos = now;

        Minecraft mc = Minecraft.getInstance();
        BlockHitResult hit = isEnabled() ? target(mc) : null;
        if (hit == null) { hasShown = false; return; }

        AABB to = bounds(mc, hit);
        double[] target = { to.minX, to.minY, to.minZ, to.maxX, to.maxY, to.maxZ };

        // Ease towards the new block rather than snapping. Re-aiming at the same
        // block leaves the target where it is, so this holds still.
        if (hasShown && glide.get())
        {
            // Exponential approach that does not depend on frame rate. At 60 fps, dt is about
            // 0.0167 and k is about 0.33, so each frame closes a third of the remaining gap.
            double k = 1 - Math.exp(-24.0 * dt);
            for (int i = 0; i < 6; i++) shown[i] += (target[i] - shown[i]) * k;
        }
        else
        {
            System.arraycopy(target, 0, shown, 0, 6);
            hasShown = true;
        }

        AABB box = new AABB(shown[0], shown[1], shown[2], shown[3], shown[4], shown[5]);
        // The outline is forced fully opaque whatever the colour's alpha, and a value of 0 draws
        // no edges.
        int stroke = outline.get() ? 0xFF000000 | color.get() & 0xFFFFFF : 0;
        // Converts the opacity percentage into the alpha byte. For example, 22% gives round(56.1)
        // = 56 in the top byte.
        int fillArgb = fill.get() ? (Math.round(fillOpacity.getFloat() / 100f * 255) << 24) | (fillColor.get() & 0xFFFFFF) : 0;
        // Any other value falls back to the thin width.
        float width = switch (thickness.get())
        {
            case "Medium" -> 0.020f;
            case "Thick" -> 0.030f;
            default -> 0.012f;
        };
        // Width is zeroed when the outline is off, so only the fill remains.
        boxes.add(new WorldEsp.Box(box, stroke, fillArgb, outline.get() ? width : 0));
    }

    /** The card for the block in view, or null. */
    public BlockInfo info(boolean preview)
    {
        Minecraft mc = Minecraft.getInstance();
        // No card is made when the module or its info toggle is off, or when there is no world or
        // player.
        if (!isEnabled() || !info.get() || mc.level == null || mc.player == null) return null;

        BlockHitResult hit = target(mc);
        if (hit == null)
        {
            // In preview with no target, a sample stone card for the block below the player is
            // returned so its layout can be seen. It uses fixed texts and is never cached.
            if (!preview) return null;
            BlockPos pos = mc.player.blockPosition().below();
            return new BlockInfo(pos, new ItemStack(Blocks.STONE), "Stone", coords(pos),
                    infoMining.get() ? "Breaks in 0.35 s" : null, true,
                    infoDetails.get() ? "Hardness 1.5  ·  Blast 6  ·  Light 15" : null);
        }

        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        long tick = mc.level.getGameTime();
        ItemStack held = mc.player.getMainHandItem();
        // A bitmask of the settings that change the card's content. Streamer mode is included
        // because coords routes the position through StreamerMode.alert.
        int flags = (infoMining.get() ? 1 : 0) | (infoDetails.get() ? 2 : 0) | (infoCoords.get() ? 4 : 0)
                | (StreamerMode.hidesAlerts() ? 8 : 0); // hidden coords must invalidate
        if (cachedInfo != null && tick == cachedTick && state == cachedState && held == cachedHeld
                && flags == cachedFlags && hit.getDirection() == cachedFace && pos.equals(cachedPos)
                && mc.level == cachedLevel)
            return cachedInfo;

        BlockInfo fresh = build(mc, hit, pos, state);
        cachedInfo = fresh;
        cachedTick = tick;
        cachedState = state;
        cachedHeld = held;
        cachedFlags = flags;
        cachedFace = hit.getDirection();
        // Stores a fixed copy of the position, since a mutable BlockPos could change after being
        // cached.
        cachedPos = pos.immutable();
        cachedLevel = mc.level;
        return fresh;
    }

    private BlockInfo build(Minecraft mc, BlockHitResult hit, BlockPos pos, BlockState state)
    {
        ItemStack icon = new ItemStack(state.getBlock().asItem());

        String name = state.getBlock().getName().getString();

        String detail = null;
        boolean drops = true;
        if (infoMining.get())
        {
            // Progress is the fraction of the block broken per tick, and the displayed time is
            // ceil(1/progress) ticks over 20. For example, 0.15 gives 6.67, rounded up to 7 ticks,
            // shown as 0.35 s.
            float progress = state.getDestroyProgress(mc.player, mc.level, pos);
            // The block drops unless it needs the correct tool and the player's tool does not
            // qualify.
            drops = !state.requiresCorrectToolForDrops() || mc.player.hasCorrectToolForDrops(state);
            detail = progress <= 0 ? "Unbreakable"
                    : progress >= 1 ? "Breaks instantly"
                    : String.format(Locale.ROOT, "Breaks in %.2f s", Math.ceil(1 / progress) / 20.0)
                            + (drops ? "" : "  ·  no drop");
            // A block that can never be broken is reported as not dropping, whatever its tool rule
            // says.
            if (progress <= 0) drops = false;
        }

        String stats = null;
        if (infoDetails.get())
        {
            // Light is sampled at the neighbour on the hit face, where the aimed-at side is
            // exposed, rather than inside the block itself.
            int light = mc.level.getMaxLocalRawBrightness(pos.relative(hit.getDirection()));
            stats = String.format(Locale.ROOT, "Hardness %s  ·  Blast %s  ·  Light %d",
                    trim(state.getDestroySpeed(mc.level, pos)),
                    trim(state.getBlock().getExplosionResistance()),
                    light);
        }

        // Falls back to the registry path when the translated name comes out empty.
        if (name.isEmpty())
        {
            name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        }

        return new BlockInfo(pos, icon, name,
                infoCoords.get() ? coords(pos) : null, detail, drops, stats);

    }

    private static String coords(BlockPos pos)
    {
        return StreamerMode.alert(pos.getX(), pos.getY(), pos.getZ());
    }

    private static String trim(float v)
    {
        // Whole values lose their decimals and others keep one. For example, 6.0 becomes "6" and
        // 1.5 stays "1.5".
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
