// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block; it shares the block's id. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(block.id().getPath(), properties);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
