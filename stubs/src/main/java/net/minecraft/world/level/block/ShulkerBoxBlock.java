// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class ShulkerBoxBlock extends Block {
    private final DyeColor color;

    /** A box of {@code color}, or undyed when null. */
    public ShulkerBoxBlock(String path, DyeColor color, Properties properties) {
        super(path, properties);
        this.color = color;
    }

    public DyeColor getColor() { return color; }
}
