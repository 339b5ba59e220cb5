// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** Where the handle sits, from 0 to 1. */
    protected double value;
    /** True while the keyboard moves the handle. */
    protected boolean canChangeValue;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** The box and label, then the handle at the value. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        int handle = getX() + (int) (value * (width - 8));
        graphics.fill(handle, getY(), handle + 8, getY() + height, 0xFFC0C0C0);
    }
}
