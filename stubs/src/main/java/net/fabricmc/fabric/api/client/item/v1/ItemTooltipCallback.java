// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Fired with a stack's tooltip lines, which listeners may change; context and flag are the host's own. */
@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(ls -> (stack, context, flag, lines) -> ls.forEach(l -> l.getTooltip(stack, context, flag, lines)));

    void getTooltip(ItemStack stack, Object context, Object flag, List<Component> lines);
}
