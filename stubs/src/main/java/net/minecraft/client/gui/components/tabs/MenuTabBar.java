// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MenuTabBar {
    /** One tab's button; the selected one is the open tab. */
    public static class MenuTabButton extends AbstractWidget {
        private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/tab");
        private boolean selected;

        public MenuTabButton(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }

        public boolean isSelected() {
            return selected;
        }

        /** The tab's sprite, then its label. */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SPRITE, getX(), getY(), width, height);
            extractScrollingStringOverContents(graphics, getMessage());
        }
    }
}
