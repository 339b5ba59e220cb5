/*
 * Draws an action setting's button in a settings row and presses the setting when clicked. The
 * simple look delegates to SimpleLook.pill; any other look draws its own pill.
 */
package nz.telnevio.client.gui.widget;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.setting.ActionSetting;

final class ActionWidget implements SettingWidget<ActionSetting> {
    @Override
    public void draw(SettingRow row, ActionSetting s) {
        if (row.look == Look.SIMPLE) {
            SimpleLook.pill(row, s, s.label(), row.controlX, row.right, s::press);
            return;
        }
        MenuCanvas c = row.canvas();
        float cy = row.cy();
        // A filled pill at the row's right edge, brightening on hover.
        float h = 8, pillW = c.tw(s.label(), Fonts.SEMIBOLD, h) + 2 * 8, px = row.right - pillW, py = cy - 5.5f;
        float f = c.hoverEase(s, c.hovered(px, py, pillW, 11));
        // Fill alpha eases from 0.34 to 0.60 with hover: f 0 gives 87 and f 1 gives 153.
        c.ui().fill(px, py, pillW, 11, 5.5f, Math.round((0.34f + 0.26f * f) * 255) << 24 | Theme.rgb(0xFFE9B949));
        c.text(s.label(), px + 8, cy, h, 0xFFFFFFFF, Fonts.SEMIBOLD);
        // The hit spans the whole row, but only button value 1 presses; returning null starts no
        // drag.
        row.hit(row.hitLeft, row.hitRight, (b, _x, _y) -> {
            if (b == 1) s.press();
            return null;
        });
    }
}
