// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A scrolling list of entries of type E. */
public abstract class AbstractSelectionList<E> extends AbstractScrollArea {
    protected AbstractSelectionList(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal(""));
    }

    /** The list's backdrop, then its scrollbar. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractListBackground(graphics);
        extractScrollbar(graphics, mouseX, mouseY);
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000);
    }
}
