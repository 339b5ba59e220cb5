// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.block;

/** A block that falls when nothing holds it up (sand, gravel). */
public class FallingBlock extends Block {
    public FallingBlock(String path, Properties properties) {
        super(path, properties);
    }
}
