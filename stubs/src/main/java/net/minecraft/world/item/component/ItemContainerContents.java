// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item.component;

/** The items a container item holds. */
public class ItemContainerContents {
    /** Lists the held items in the tooltip; the stand-in holds none. */
    public void addToTooltip() {
    }
}
