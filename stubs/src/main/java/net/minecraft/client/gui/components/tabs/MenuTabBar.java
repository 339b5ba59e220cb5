// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class MenuTabBar {
    /** One tab's button; the selected one is the open tab. */
    public static class MenuTabButton extends AbstractWidget {
        private boolean selected;

        public MenuTabButton(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
