// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The server's side of a player's connection; only a mixin target here. */
public class ServerGamePacketListenerImpl {
    /** True when the entity's box, moved to x, y, z, overlaps a block's collision box that it did not overlap before. */
    private boolean isEntityCollidingWithAnythingNew(LevelReader level, Entity entity, AABB box, double x, double y, double z) {
        AABB moved = box.move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
        for (int bx = (int) Math.floor(moved.minX); bx < Math.ceil(moved.maxX); bx++)
            for (int by = (int) Math.floor(moved.minY); by < Math.ceil(moved.maxY); by++)
                for (int bz = (int) Math.floor(moved.minZ); bz < Math.ceil(moved.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    AABB block = shape.bounds().move(pos);
                    if (block.intersects(moved) && !block.intersects(box)) return true;
                }
        return false;
    }
}
