// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16-wide column of sections from the level's bottom to its top. */
public class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockState> blockEntities = new LinkedHashMap<>();

    public LevelChunk(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
    }

    public ChunkPos getPos() { return pos; }
    public int getMinY() { return minY; }
    public LevelChunkSection[] getSections() { return sections; }

    /** The blocks here that keep extra data (chests and the like), by position. */
    public Map<BlockPos, BlockState> getBlockEntities() { return blockEntities; }

    public BlockState getBlockState(BlockPos p) {
        LevelChunkSection s = section(p.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(p.getX(), p.getY(), p.getZ());
    }

    public void setBlockState(BlockPos p, BlockState state) {
        int i = (p.getY() - minY) >> 4;
        if (i < 0 || i >= sections.length) return;
        if (sections[i] == null) sections[i] = new LevelChunkSection();
        sections[i].setBlockState(p.getX(), p.getY(), p.getZ(), state);
        BlockPos key = p.immutable();
        if (state.getBlock().properties().blockEntity) blockEntities.put(key, state);
        else blockEntities.remove(key);
    }

    /** The y of the highest block of the kind at local column x, z (below the world when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] == null || sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (type.counts(sections[i].getBlockState(x, y, z))) return minY + i * 16 + y;
            }
        }
        return minY - 1;
    }

    private LevelChunkSection section(int y) {
        int i = (y - minY) >> 4;
        return i < 0 || i >= sections.length ? null : sections[i];
    }
}
