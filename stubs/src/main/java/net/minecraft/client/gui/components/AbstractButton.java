// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget that runs its press action when clicked. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** The click that pressed it, or null when pressed by code. */
    public abstract void onPress(MouseButtonEvent click);

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }
}
