// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    /** Which blocks count as the surface. */
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING;

        public boolean counts(BlockState state) {
            return this == WORLD_SURFACE ? !state.isAir()
                    : !state.getCollisionShape(null, null).isEmpty() || !state.getFluidState().isEmpty();
        }
    }

    private Heightmap() { }
}
