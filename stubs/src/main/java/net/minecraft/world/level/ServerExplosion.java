// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private ServerExplosion() { }

    /** The share of points on the entity's box that see {@code center} with no block between. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        for (int i = 0; i <= 2; i++)
            for (int j = 0; j <= 2; j++)
                for (int k = 0; k <= 2; k++) {
                    Vec3 p = new Vec3(box.minX + (box.maxX - box.minX) * i / 2, box.minY + (box.maxY - box.minY) * j / 2,
                            box.minZ + (box.maxZ - box.minZ) * k / 2);
                    total++;
                    if (entity.level().clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                            .getType() == HitResult.Type.MISS) seen++;
                }
        return (float) seen / total;
    }
}
