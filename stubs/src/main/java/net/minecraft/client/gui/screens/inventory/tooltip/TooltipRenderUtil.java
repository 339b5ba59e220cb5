// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class TooltipRenderUtil {
    /** A dark plate 3 px wider than the tooltip on each side; the stand-in has no sprite art. */
    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                                Identifier sprite) {
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0000000);
    }
}
