// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A widget whose content scrolls vertically, from 0 to maxScrollAmount. */
public abstract class AbstractScrollArea extends AbstractWidget {
    private double scrollAmount;
    /** True while the scrollbar is dragged. */
    private boolean scrolling;

    protected AbstractScrollArea(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract int maxScrollAmount();

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    /** How far one notch of the wheel scrolls. */
    protected double scrollRate() {
        return 10.0;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    /** The bar at the right edge, sized to the visible part of the content. */
    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int max = maxScrollAmount();
        if (max <= 0) return;
        int bar = Math.max(8, height * height / (height + max));
        int top = getY() + (int) (scrollAmount * (height - bar) / max);
        graphics.fill(getRight() - 6, top, getRight(), top + bar, 0xFF808080);
    }
}
