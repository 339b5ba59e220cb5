// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** The light of one layer, block by block. */
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
