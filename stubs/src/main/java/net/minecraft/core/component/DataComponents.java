// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.core.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The kinds of data an item stack can carry; ItemStack.get(type) answers the value or null. */
public final class DataComponents {
    public static final Type<FoodProperties> FOOD = new Type<>("food");
    public static final Type<MapId> MAP_ID = new Type<>("map_id");
    public static final Type<ContainerContents> CONTAINER = new Type<>("container");
    public static final Type<ChargedProjectiles> CHARGED_PROJECTILES = new Type<>("charged_projectiles");

    private DataComponents() { }

    /** A kind of component, holding values of type T. */
    public record Type<T>(String name) { }

    /** The stacks a container item (such as a shulker box) holds, slot by slot. */
    public record ContainerContents(List<ItemStack> items) {
        public Stream<ItemStack> nonEmptyItemCopyStream() {
            return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
        }

        /** Copies the stacks into the list's first slots. */
        public void copyInto(NonNullList<ItemStack> into) {
            for (int i = 0; i < Math.min(items.size(), into.size()); i++) into.set(i, items.get(i).copy());
        }
    }
}
