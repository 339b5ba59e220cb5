package nz.telnevio.client.gui.widget;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.setting.ColorSetting;

final class ColorWidget implements SettingWidget<ColorSetting> {
    /** One colour setting's formatted hex label, kept until its colour or mode changes. */
    private static final class HexLabel {
        /**
         * set tells a never-formatted entry apart from a real colour of 0.
         */
        boolean set, theme;
        int argb;
        String text;
    }

    /** Cached hex labels — see {@link #hexLabel}. */
    private final Map<ColorSetting, HexLabel> hexLabels = new IdentityHashMap<>();

    /**
     * The summary row's hex label, formatted only when the colour or theme mode changes
     * rather than on every draw.
     */
    private String hexLabel(ColorSetting s, int argb) {
        HexLabel l = hexLabels.get(s);
        if (l == null) hexLabels.put(s, l = new HexLabel());
        boolean followsTheme = s.followsTheme();
        if (!l.set || l.argb != argb || l.theme != followsTheme) {
            l.set = true;
            l.argb = argb;
            l.theme = followsTheme;
            // Six uppercase hex digits of the RGB part; alpha is not shown.
            l.text = followsTheme ? "Theme" : String.format(Locale.ROOT, "#%06X", Theme.rgb(argb));
        }
        return l.text;
    }

    @Override
    public void draw(SettingRow row, ColorSetting s) {
        MenuCanvas c = row.canvas();
        Ui u = c.ui();
        SettingsSession session = row.session;
        float x = row.controlX, cy = row.cy();
        int col = s.get();

        if (row.look == Look.GLASS) {
            // Swatch + hex summary; clicking toggles the expanded picker below the row.
            String hex = hexLabel(s, col);
            float sw = 24;
            u.fill(row.right - sw, cy - 4.5f, sw, 9, 3, 0x40FFFFFF);
            u.fill(row.right - sw, cy - 4.5f, sw, 9, 3, col);
            u.ring(row.right - sw, cy - 4.5f, sw, 9, 3, Math.max(0.6f, 1 / c.k()), 0x70FFFFFF);
            c.text(hex, row.right - sw - 5 - c.tw(hex, Fonts.MEDIUM, 8), cy, 8, 0x99FFFFFF, Fonts.MEDIUM);
            row.hit(row.hitLeft, row.hitRight, (b, _x, _y) -> {
                // Reset or reopen discards the picker's cached HSV, so the picker reseeds from the
                // current int.
                if (b == 3) { s.reset(); session.colors().forget(s); }
                else { session.colorOpen(session.colorOpen() == s ? null : s);
                       if (session.colorOpen() != null) session.colors().forget(s); }
                return null;
            });
            // Drawn under the row at window width, inset 10 on each side.
            if (session.colorOpen() == s) session.colors().draw(c, s, row.windowX + 10, row.y + row.h + 2, row.windowW - 20);
            return;
        }

        // Simple look: a flat swatch circle, then a hue strip with a knob at the current hue.
        u.fill(x, cy - 7, 14, 14, 7, 0xFF000000 | col);
        u.ring(x, cy - 7, 14, 14, 7, 1, 0x40FFFFFF);
        x += 22;
        float right = row.right;
        float sw = right - x, sh = 8, sx = x, sy = cy - 4;
        float[] hsv = Color.RGBtoHSB((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, null);
        final int seg = 24;
        for (int i = 0; i < seg; i++) {
            float x0 = sx + sw * i / seg, x1 = sx + sw * (i + 1) / seg;
            // Only the end segments are rounded, so the strip reads as a pill. The extra 0.5
            // overlap hides seams between segments.
            u.fill(x0, sy, x1 - x0 + 0.5f, sh, (i == 0 || i == seg - 1) ? 4 : 0,
                    0xFF000000 | Color.HSBtoRGB(i / (float) seg, 0.85f, 1f));
        }
        float kx = sx + sw * hsv[0];
        u.fill(kx - 5, sy - 2, 10, sh + 4, 5, 0xFFFAFAFC);
        u.ring(kx - 5, sy - 2, 10, sh + 4, 5, 1, 0x66000000);
        // Math.max(1, sw) avoids dividing by zero on a very narrow row. The hit reaches 2 units
        // past each end of the strip.
        row.hit(sx - 2, sx + sw + 2, (b, _x, _y) -> { setHue(s, (_x - sx) / Math.max(1, sw)); return (mx, my) -> setHue(s, (mx - sx) / Math.max(1, sw)); });
    }

    /** Sets a colour's hue, keeping its alpha and raising saturation/value to a visible minimum. */
    private static void setHue(ColorSetting s, double h) {
        int col = s.get();
        float[] hsv = Color.RGBtoHSB((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, null);
        // Floors keep a dragged hue visible: black (S 0, B 0) becomes S 0.35, B 0.45.
        float keepS = Math.max(0.35f, hsv[1]), keepB = Math.max(0.45f, hsv[2]);
        // The mask drops the opaque alpha HSBtoRGB adds, so the setting keeps its own alpha.
        int rgb = Color.HSBtoRGB((float) Math.max(0, Math.min(0.999, h)), keepS, keepB) & 0xFFFFFF;
        s.set(col & 0xFF000000 | rgb);
    }
}
