// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public CrossbowItem(String path, Properties properties) {
        super(path, properties);
    }

    /** Loaded: the stack carries projectiles. */
    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
        return loaded != null && !loaded.items().isEmpty();
    }
}
