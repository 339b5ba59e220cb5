// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A scrolling list of entries of type E. */
public abstract class AbstractSelectionList<E> extends AbstractScrollArea {
    protected AbstractSelectionList(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal(""));
    }
}
