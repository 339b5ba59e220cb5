/*
 * Shows a name-selection setting as its count of selected names, as a pill in the simple look or
 * else as a badge with a drop-down triangle; a click opens the host's picker.
 */
package nz.telnevio.client.gui.widget;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.setting.EntitySelection;

/** How many names are selected; a click opens the host's picker for the selection. */
final class EntitySelectionWidget implements SettingWidget<EntitySelection> {
    @Override
    public void draw(SettingRow row, EntitySelection s) {
        MenuCanvas c = row.canvas();
        SettingHost h = row.host;
        String text = s.count() + " selected";
        if (row.look == Look.SIMPLE) {
            SimpleLook.pill(row, s, text, row.controlX, row.right, () -> h.openPicker(s));
            return;
        }
        float cy = row.cy();
        // Width is the label's width plus 22: 6 units before the text and room for the triangle
        // drawn 7 in from the right.
        float bw = c.tw(text, Fonts.MEDIUM, 8) + 22, bx = row.right - bw;
        c.ui().fill(bx, cy - 5.5f, bw, 11, 5.5f, 0x1AFFFFFF);
        c.text(text, bx + 6, cy, 8, 0xCCFFFFFF, Fonts.MEDIUM);
        c.triangle(row.right - 7, cy);
        row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
            if (b == 3) s.reset();
            else h.openPicker(s);
            return null;
        });
    }
}
