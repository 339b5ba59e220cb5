// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item, with its damage, enchantments and data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Writes a stack as {"id", "count"} JSON and reads it back. */
    public static final Codec CODEC = new Codec();

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponents.Type<?>, Object> components;
    private final ItemEnchantments enchantments = new ItemEnchantments();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.properties.components);
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item item) { return getItem() == item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        enchantments.copyInto(copy.enchantments);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponents.Type<T> type) { return (T) components.get(type); }
    public boolean has(DataComponents.Type<?> type) { return components.containsKey(type); }
    public <T> void set(DataComponents.Type<T> type, T value) { components.put(type, value); }

    public Component getHoverName() { return getItem().getName(); }
    /** The picture a tooltip shows beside its lines; the stand-in's items have none. */
    public Optional<TooltipComponent> getTooltipImage() { return Optional.empty(); }
    /**
     * Unlike Minecraft, where enchanting lifts a common or uncommon stack to rare and a rare one
     * to epic, this stub returns the item's base rarity even when enchanted.
     */
    public Rarity getRarity() { return item.properties.rarity; }

    public ItemEnchantments getEnchantments() { return enchantments; }
    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments.set(enchantment, level); }
    public boolean isEnchanted() { return !enchantments.isEmpty(); }
    /**
     * Here only enchantments give the glint; Minecraft also honours a glint-override component and
     * items that always shine.
     */
    public boolean hasFoil() { return isEnchanted(); }

    public int getMaxDamage() { return item.properties.maxDamage; }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return damage; }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    /** Ticks an attack swing with it lasts. */
    public int getAttackAnimation() { return 6; }

    /** The item's attribute modifiers that apply while it is in {@code slot} (the main hand). */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Attribute, AttributeModifier> action) {
        // This stub gives every modifier for the main hand and none for other slots; Minecraft
        // filters each modifier by the slot group stored with it, so worn armour applies too.
        if (slot == EquipmentSlot.MAINHAND && !isEmpty()) item.properties.modifiers.forEach(action);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    /** The stack codec: id and count only. */
    public static final class Codec {
        private Codec() { }

        public Result<JsonElement> encodeStart(Object ops, ItemStack stack) {
            if (stack.isEmpty()) return new Result<>(Optional.empty());
            JsonObject json = new JsonObject();
            json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            json.addProperty("count", stack.getCount());
            return new Result<>(Optional.of(json));
        }

        public Result<ItemStack> parse(Object ops, JsonElement json) {
            if (!json.isJsonObject() || !json.getAsJsonObject().has("id")) return new Result<>(Optional.empty());
            JsonObject o = json.getAsJsonObject();
            Identifier id = Identifier.tryParse(o.get("id").getAsString());
            Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
            int count = o.has("count") ? o.get("count").getAsInt() : 1;
            return new Result<>(item.map(i -> new ItemStack(i, count)));
        }
    }

    /** What encoding or decoding gave, if anything. */
    public record Result<T>(Optional<T> result) { }
}
