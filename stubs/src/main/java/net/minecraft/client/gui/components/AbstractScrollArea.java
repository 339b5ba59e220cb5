// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget whose content scrolls vertically, from 0 to maxScrollAmount. */
public abstract class AbstractScrollArea extends AbstractWidget {
    private double scrollAmount;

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
}
