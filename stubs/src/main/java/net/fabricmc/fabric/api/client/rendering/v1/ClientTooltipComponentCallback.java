// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Turns tooltip data into its drawing component; the first listener answering non-null wins. */
@FunctionalInterface
public interface ClientTooltipComponentCallback {
    Event<ClientTooltipComponentCallback> EVENT = new Event<>(ls -> data -> {
        for (ClientTooltipComponentCallback l : ls) {
            ClientTooltipComponent c = l.getComponent(data);
            if (c != null) return c;
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
