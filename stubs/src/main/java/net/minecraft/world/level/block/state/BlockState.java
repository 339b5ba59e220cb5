// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block as it stands in the level; the stand-in has one state per block. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean is(Block block) { return this.block == block; }
    public boolean isAir() { return block.properties().air; }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean requiresCorrectToolForDrops() { return block.properties().requiresTool; }
    public FluidState getFluidState() { return block.properties().fluid; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroySpeed; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColor; }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK; }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return !block.properties().noCollision; }

    /** The share of the block one tick of mining takes: the tool's speed over the hardness, slower without the right tool. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0;
        if (hardness == 0) return 1;
        return player.getMainHandItem().getDestroySpeed(this) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().noCollision ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    @Override
    public String toString() { return block.toString(); }
}
