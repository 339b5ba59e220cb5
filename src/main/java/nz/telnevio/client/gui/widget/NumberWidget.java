package nz.telnevio.client.gui.widget;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.setting.NumberSetting;

/** A slider over the setting's range with its value beside it; dragging sets the value. */
final class NumberWidget implements SettingWidget<NumberSetting> {

    /**
     * Steps the value by {@code sign}: one step when {@code precise}, else a twentieth of the
     * range (at least one step). The setting snaps and clamps the result.
     */
    static void nudge(NumberSetting s, int sign, boolean precise) {
        double by = precise ? s.step() : Math.max(s.step(), (s.max() - s.min()) / 20);
        s.set(s.get() + Math.signum(sign) * by);
    }

    @Override
    public void draw(SettingRow row, NumberSetting s) {
        MenuCanvas c = row.canvas();
        float cy = row.cy();
        String value = s.display();
        if (row.look == Look.GLASS) {
            // The track takes 40% of the window at the right, the value sits left of it.
            float tw = row.windowW * 0.4f, tx = row.right - tw;
            c.text(value, tx - 6 - c.tw(value, Fonts.MEDIUM, 8), cy, 8, 0x99FFFFFF, Fonts.MEDIUM);
            track(row, s, tx, tw, cy, 0xFFE9B949);
            row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
                // Button 3 resets; any other button sets the value under the pointer and drags.
                if (b == 3) {
                    s.reset();
                    return null;
                }
                s.setFraction((mx - tx) / tw);
                return (dragX, dragY) -> s.setFraction((dragX - tx) / tw);
            });
            return;
        }
        // Simple look: the track from the control's start, the value right-aligned after it.
        float vw = c.tw(value, Fonts.SEMIBOLD, 8.5f);
        float tx = row.controlX, tw = Math.max(10, row.right - vw - 10 - tx);
        track(row, s, tx, tw, cy, Theme.primary());
        c.text(value, row.right - vw, cy, 8.5f, 0xFFF4F4F7, Fonts.SEMIBOLD);
        row.hit(tx - 3, tx + tw + 3, (b, mx, my) -> {
            s.setFraction((mx - tx) / tw);
            return (dragX, dragY) -> s.setFraction((dragX - tx) / tw);
        });
    }

    /** A rounded track filled up to the value, with a knob at the value. */
    private static void track(SettingRow row, NumberSetting s, float x, float w, float cy, int accent) {
        MenuCanvas c = row.canvas();
        float f = (float) s.fraction();
        c.ui().fill(x, cy - 1.5f, w, 3, 1.5f, 0x33FFFFFF);
        c.ui().fill(x, cy - 1.5f, w * f, 3, 1.5f, 0xFF000000 | Theme.rgb(accent));
        c.ui().fill(x + w * f - 4, cy - 4, 8, 8, 4, 0xFFFAFAFC);
    }
}
