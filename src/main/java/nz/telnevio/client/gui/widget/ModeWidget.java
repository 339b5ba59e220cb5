package nz.telnevio.client.gui.widget;

import java.util.List;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.setting.ModeSetting;

/** A selector for a mode: a dropdown in the glass look, a stepper in the simple look. */
final class ModeWidget implements SettingWidget<ModeSetting> {

    /** Moves to the next option in the direction of {@code sign}, wrapping at either end. */
    static void cycle(ModeSetting s, int sign) {
        List<String> options = s.options();
        if (options.isEmpty()) return;
        int at = s.index(), step = sign < 0 ? -1 : 1;
        // An open mode's value may be off the list (index -1); stepping then starts from an end.
        int next = at < 0 ? (step < 0 ? options.size() - 1 : 0) : Math.floorMod(at + step, options.size());
        s.set(options.get(next));
    }

    @Override
    public void draw(SettingRow row, ModeSetting s) {
        MenuCanvas c = row.canvas();
        SettingsSession session = row.session;
        float cy = row.cy();
        if (row.look == Look.GLASS) {
            // A selector button at the right edge; the open dropdown hangs under it.
            float bw = Math.min(row.windowW * 0.45f, c.tw(s.get(), Fonts.MEDIUM, 8) + 22);
            float bx = row.right - bw, by = cy - 5.5f;
            c.ui().fill(bx, by, bw, 11, 5.5f, session.dropdown() == s ? 0x33FFFFFF : 0x1AFFFFFF);
            c.text(c.ellipsize(s.get(), Fonts.MEDIUM, 8, bw - 20), bx + 6, cy, 8, 0xFFFFFFFF, Fonts.MEDIUM);
            c.triangle(row.right - 7, cy);
            if (session.dropdown() == s) session.dropdownAnchor(new float[] {bx, by, bw, 11});
            row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
                if (b == 3) s.reset();
                else session.dropdown(session.dropdown() == s ? null : s);
                return null;
            });
            return;
        }
        // Simple look: the left half steps back, the right half forward.
        float a = row.controlX, b = row.right;
        SimpleLook.stepper(row, s, s.get(), a, b);
        row.hit(a, b, (button, mx, my) -> {
            cycle(s, mx < (a + b) / 2 ? -1 : 1);
            return null;
        });
    }
}
