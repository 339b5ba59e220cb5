// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** A kind of block: id, hardness, map colour and fluid; non-air blocks get their item. */
public class Block implements ItemLike {
    /** Every block made, in order; the registry stand-in reads it. */
    public static final List<Block> ALL = new ArrayList<>();

    private final Identifier id;
    private final Properties properties;
    private final BlockState defaultState;
    private final Item item;

    public Block(String path, Properties properties) {
        this.id = Identifier.withDefaultNamespace(path);
        this.properties = properties;
        this.defaultState = new BlockState(this);
        ALL.add(this);
        // This stub makes the block's own BlockItem unless it is air or a fluid, and asItem falls
        // back to air otherwise; in Minecraft a block does not create its item, which is
        // registered separately among the items.
        this.item = properties.air || properties.fluid != FluidState.EMPTY ? null : new BlockItem(this, new Item.Properties());
    }

    public Identifier id() { return id; }
    public BlockState defaultBlockState() { return defaultState; }
    public Properties properties() { return properties; }

    @Override
    public Item asItem() { return item == null ? Items.AIR : item; }

    public Component getName() { return Component.translatable("block." + id.getNamespace() + "." + id.getPath()); }
    public float getExplosionResistance() { return properties.explosionResistance; }

    @Override
    public String toString() { return id.toString(); }

    /** How a block behaves. */
    public static class Properties {
        public float destroySpeed;
        public float explosionResistance;
        public boolean requiresTool;
        public boolean air;
        public boolean replaceable;
        public boolean noCollision;
        public boolean blockEntity;
        public MapColor mapColor = MapColor.NONE;
        public FluidState fluid = FluidState.EMPTY;

        /** Hardness (-1 is unbreakable) and blast resistance. */
        public Properties strength(float destroySpeed, float explosionResistance) {
            this.destroySpeed = destroySpeed;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties requiresCorrectToolForDrops() { this.requiresTool = true; return this; }
        /**
         * In this stub air() also sets replaceable and no collision; in Minecraft it only marks
         * the block as air, and those two are set by their own calls.
         */
        public Properties air() { this.air = this.replaceable = this.noCollision = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties blockEntity() { this.blockEntity = true; return this; }
        public Properties noCollision() { this.noCollision = true; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties liquid(FluidState fluid) { this.fluid = fluid; return noCollision().replaceable(); }
    }
}
