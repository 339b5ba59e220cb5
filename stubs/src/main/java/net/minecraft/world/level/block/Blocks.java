// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = new Block("air", new Block.Properties().air());
    public static final Block CAVE_AIR = new Block("cave_air", new Block.Properties().air());
    public static final Block VOID_AIR = new Block("void_air", new Block.Properties().air());
    public static final Block STONE = new Block("stone", new Block.Properties().strength(1.5F, 6.0F)
            .requiresCorrectToolForDrops().mapColor(MapColor.STONE));
    public static final Block BEDROCK = new Block("bedrock", new Block.Properties().strength(-1.0F, 3600000.0F)
            .mapColor(MapColor.STONE));

    private Blocks() { }
}
