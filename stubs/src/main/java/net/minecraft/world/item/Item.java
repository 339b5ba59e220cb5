// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of item: its id and what its stacks start with. */
public class Item implements ItemLike {
    /** Every item made, in order; the registry stand-in reads it. */
    public static final List<Item> ALL = new ArrayList<>();

    private final Identifier id;
    final Properties properties;

    public Item(String path, Properties properties) {
        this.id = Identifier.withDefaultNamespace(path);
        this.properties = properties;
        ALL.add(this);
    }

    public Identifier id() { return id; }

    @Override
    public Item asItem() { return this; }

    public Component getName() { return Component.translatable("item." + id.getNamespace() + "." + id.getPath()); }

    /** How fast a stack of it mines {@code state}: 1 unless it is the right tool. */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return properties.toolSpeed; }

    @Override
    public String toString() { return id.toString(); }

    /** What an item's stacks start with. */
    public static class Properties {
        int maxDamage;
        float toolSpeed = 1.0F;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponents.Type<?>, Object> components = new LinkedHashMap<>();
        final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

        public Properties durability(int maxDamage) { this.maxDamage = maxDamage; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties tool(float speed) { this.toolSpeed = speed; return this; }
        public Properties food(FoodProperties food) { components.put(DataComponents.FOOD, food); return this; }
        public Properties attribute(Attribute attribute, AttributeModifier modifier) { modifiers.put(attribute, modifier); return this; }
    }
}
