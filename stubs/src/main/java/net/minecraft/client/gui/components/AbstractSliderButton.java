// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected AbstractSliderButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
