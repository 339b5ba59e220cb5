// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A dimension's blocks (held in chunks, air where nothing was set) and entities (a list).
 * Block queries, ray clips and entity searches answer from them.
 */
public class Level implements LevelReader {
    /** A dimension's name. */
    public record Key(Identifier identifier) { }

    public static final Key OVERWORLD = new Key(Identifier.withDefaultNamespace("overworld"));
    public static final Key NETHER = new Key(Identifier.withDefaultNamespace("the_nether"));

    /**
     * Every dimension here, the nether included, spans y -64 to 319; in Minecraft the range comes
     * from the dimension type, and the nether starts at 0.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final Key dimension;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    public Level(Key dimension) {
        this.dimension = dimension;
        this.dimensionType = dimension == NETHER ? new DimensionType(true, false, 128) : new DimensionType(false, true, HEIGHT);
    }

    public Key dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    /**
     * Fixed true in this stub; Minecraft's server-side level answers false.
     */
    public boolean isClientSide() { return true; }
    public long getGameTime() { return gameTime; }
    public int getMinY() { return MIN_Y; }
    public int getMaxY() { return MIN_Y + HEIGHT - 1; }
    /**
     * Always 0 here; Minecraft darkens the sky with time of day and weather.
     */
    public int getSkyDarken() { return 0; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

    // ---- blocks

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.pack(x, z)); }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(new ChunkPos(x, z), MIN_Y, HEIGHT)); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Puts {@code state} at {@code pos}, loading its chunk. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** The y above the highest block of the kind, where something can stand. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return hasChunk(x >> 4, z >> 4) ? getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1 : MIN_Y;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) { return lightEngine.getLayerListener(layer).getLightValue(pos); }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    /** A map's pixels; the stand-in keeps no map data. */
    public MapItemSavedData getMapData(MapId id) { return null; }

    /** Walks the ray block by block and stops at the first block (or fluid) it enters. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.from(), to = ctx.to(), d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tx = boundary(from.x, d.x, x), ty = boundary(from.y, d.y, y), tz = boundary(from.z, d.z, z);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += dx; }
            else if (ty <= tz) { y += sy; ty += dy; }
            else { z += sz; tz += dz; }
        }
        // The miss face here follows the ray's direction; Minecraft takes it from the end back
        // toward the start, giving the opposite face.
        return BlockHitResult.miss(to, facing(d), BlockPos.containing(to));
    }

    private static double boundary(double start, double delta, int cell) {
        if (delta > 0) return (cell + 1 - start) / delta;
        if (delta < 0) return (cell - start) / delta;
        return Double.MAX_VALUE;
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = ctx.block().get(state, this, pos);
        if (shape.isEmpty() && ctx.fluid().canPick(state.getFluidState())) shape = VoxelShape.BLOCK;
        if (shape.isEmpty()) return null;
        // This stub hits the shape's overall bounding box, so gaps inside a stair-like shape count
        // as solid; Minecraft clips each box of the shape.
        AABB box = shape.bounds().move(pos);
        if (box.contains(ctx.from())) return new BlockHitResult(ctx.from(), facing(ctx.from().subtract(ctx.to())), pos, true);
        Optional<Vec3> at = box.clip(ctx.from(), ctx.to());
        return at.map(p -> new BlockHitResult(p, face(box, p), pos, false)).orElse(null);
    }

    /** The face of {@code box} that {@code p} lies on. */
    private static Direction face(AABB box, Vec3 p) {
        double[] gaps = {p.y - box.minY, box.maxY - p.y, p.z - box.minZ, box.maxZ - p.z, p.x - box.minX, box.maxX - p.x};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return faces[best];
    }

    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** True when no block's collision box overlaps {@code box}. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only block bounding boxes are checked here; Minecraft's noCollision also counts solid
        // entities and the world border.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
                    if (!shape.isEmpty() && shape.bounds().move(pos).intersects(box)) return false;
                }
        return true;
    }

    // ---- entities

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) found.add(e);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** The level's registries, for codecs. */
    public static final class RegistryAccess {
        static final RegistryAccess INSTANCE = new RegistryAccess();

        /**
         * Hands the ops back unchanged; Minecraft wraps them in registry-aware ops so codecs can
         * resolve registry entries.
         */
        public JsonOps createSerializationContext(JsonOps ops) { return ops; }
    }
}
