// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The blocks around a chunk section, copied for building its mesh; the stand-in reads them from the level. */
public class RenderSectionRegion {
    private final Level level;

    public RenderSectionRegion(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }
}
