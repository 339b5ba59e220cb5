package nz.telnevio.client.gui.widget;

import nz.telnevio.setting.BoolSetting;

final class BoolWidget implements SettingWidget<BoolSetting> {
    @Override
    public void draw(SettingRow row, BoolSetting s) {
        MenuCanvas c = row.canvas();
        SettingHost h = row.host;
        if (row.look == Look.GLASS) {
            c.checkbox(row.right - 8.5f, row.cy(), s.get(), 0.0);
            // Row-wide hit region: the whole settings row toggles its boolean, not just the box.
            row.hit(row.hitLeft, row.hitRight, (b, _x, _y) -> {
                // Button code 3 resets to the default. Any other button toggles through the host.
                if (b == 3) s.reset();
                else h.toggle(s);
                return null;
            });
        } else {
            // A switch control; click anywhere on the row to flip.
            SimpleLook.switchControl(c, s, row.right - 26, row.y + (row.h - 14) / 2, 26, 14, s.get());
            // In this look every button toggles; there is no reset. The hit spans left to right
            // rather than hitLeft to hitRight.
            row.hit(row.left, row.right, (b, _x, _y) -> { h.toggle(s); return null; });
        }
    }
}
