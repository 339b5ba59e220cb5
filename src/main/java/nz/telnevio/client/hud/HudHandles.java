/*
 * Draws a padded translucent box and ring around every rectangle the layout holds, stronger when
 * hovered and strongest when dragged. The mouse position is converted to GUI units and tested
 * against the same padded bounds that are drawn. The last dragged box, or a hovered box when none
 * is dragged, gets a label panel on a later stratum with its title, size percentage and a resize
 * hint. All sizes use the layout's base scale rather than any widget's own size factor.
 */
package nz.telnevio.client.hud;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.GoldPanel;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/** Drag handles for the HUD widgets: an outlined box around each one, plus a
 *  grip and label for the hovered or dragged one, drawn above the HUD. */
final class HudHandles {

    private final Ui ui;
    private final HudLayout layout;
    /**
     * Maps widget ids to display names; an id without an entry is shown as is.
     */
    private final Map<String, String> titles;

    HudHandles(Ui ui, HudLayout layout, Map<String, String> titles) {
        this.ui = ui;
        this.layout = layout;
        this.titles = titles;
    }

    void draw(GuiGraphicsExtractor g, Minecraft mc) {
        float s = layout.baseK();
        double guiScale = mc.getWindow().getGuiScale();
        // Window pixels are divided by the GUI scale so they match the layout rectangles' units.
        double mx = mc.mouseHandler.xpos() / guiScale;
        double my = mc.mouseHandler.ypos() / guiScale;
        String hot = null;
        float[] box = null;
        // Each value is x, y, width and height in GUI units.
        for (Map.Entry<String, float[]> en : layout.entries().entrySet()) {
            float[] h = en.getValue();
            boolean drag = en.getKey().equals(layout.dragging());
            // The hover test includes the same 3-unit padding as the drawn box, so the pointer
            // registers on the visible edge.
            boolean hover = mx >= h[0] - 3f * s && my >= h[1] - 3f * s
                    && mx <= h[0] + h[2] + 3f * s && my <= h[1] + h[3] + 3f * s;
            float pad = 3f * s;
            int accent = Theme.rgb(0xFFE9B949);
            ui.fill(h[0] - pad, h[1] - pad, h[2] + pad * 2, h[3] + pad * 2, 5f * s,
                    drag ? 0x33000000 | accent : hover ? 0x1FFFFFFF : 0x12FFFFFF);
            ui.ring(h[0] - pad, h[1] - pad, h[2] + pad * 2, h[3] + pad * 2, 5f * s, 1f,
                    (drag ? 0xE6 : hover ? 0xA0 : 0x55) << 24 | accent);
            // A hovered box never takes over from the one being dragged.
            if (drag || (hover && (hot == null || !hot.equals(layout.dragging())))) {
                hot = en.getKey();
                box = new float[]{h[0] - pad, h[1] - pad, h[2] + pad * 2, h[3] + pad * 2};
            }
        }
        if (hot != null) {
            // Moving to the next stratum keeps the label above every handle box drawn in the loop.
            g.nextStratum();
            float k = s;
            // The stored size factor is shown as a whole percentage, e.g. 1.25 becomes "125%".
            String label = titles.getOrDefault(hot, hot) + "  ·  " + Math.round(layout.size(hot) * 100) + "%";
            String hint = "scroll to resize";
            float lw = ui.textWidth(label, Fonts.SEMIBOLD, 7.5f * k);
            float tw = 14f * k + lw + 8f * k + ui.textWidth(hint, Fonts.MEDIUM, 7f * k) + 8f * k;
            float th = 13f * k;
            // Horizontally the label follows the box but stays 2 units inside the screen.
            float tx = Math.max(2f, Math.min(g.guiWidth() - tw - 2f, box[0]));
            // It sits above the box when there is room for its height plus spacing, and below
            // otherwise.
            float ty = box[1] > th + 4f * k ? box[1] - th - 2f * k : box[1] + box[3] + 2f * k;
            GoldPanel.draw(g, Math.round(tx), Math.round(ty),
                    Math.round(tx + tw), Math.round(ty + th), 0.97f);
            Icons.draw(g, Icons.Icon.GRIP, tx + 7f * k, ty + th / 2f, 7f * k, 0xFFFFE3A1);
            ui.textMiddle(label, tx + 13f * k, ty + th / 2f, 7.5f * k, 0xFFFFFFFF, Fonts.SEMIBOLD);
            ui.textMiddle(hint, tx + 13f * k + lw + 8f * k, ty + th / 2f, 7f * k, 0x99FFFFFF, Fonts.MEDIUM);
        }
    }
}
