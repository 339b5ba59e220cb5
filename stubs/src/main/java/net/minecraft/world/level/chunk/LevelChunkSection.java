// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of blocks. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        if (states[i] != null && !states[i].isAir()) nonAir--;
        states[i] = state;
        if (!state.isAir()) nonAir++;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** Whether any block here may match; the stand-in looks at each one. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (BlockState s : states) if (test.test(s == null ? Blocks.AIR.defaultBlockState() : s)) return true;
        return false;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | x & 15; }
}
