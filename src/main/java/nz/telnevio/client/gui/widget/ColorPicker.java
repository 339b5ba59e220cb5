package nz.telnevio.client.gui.widget;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;

import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.setting.ColorSetting;

/**
 * The expanded colour picker: a saturation/value plane, a hue column, an opacity column
 * and a palette strip.
 *
 * <p>It keeps its own HSV per setting (identity-keyed in {@link #hsv}), seeded from the
 * setting's packed int on first use. The int is still written back on every change.
 */
public final class ColorPicker {
    /**
     * Identity-keyed, so equal settings keep separate state. Keeping HSV here holds the hue steady
     * while saturation or value is at zero, where the packed int no longer carries it.
     */
    private final Map<ColorSetting, float[]> hsv = new IdentityHashMap<>();
    /** The last slider's detent cell — the soft tick fires once per entry, not per pixel. */
    private int lastDetent = Integer.MIN_VALUE;

    public void forget(ColorSetting s) { hsv.remove(s); }
    public void forgetAll() { hsv.clear(); }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /** The setting's HSV triple [h, s, v, alpha], seeded from its current int on first use. */
    private float[] hsvOf(ColorSetting s) {
        return hsv.computeIfAbsent(s, cs -> {
            int argb = cs.get();
            float[] t = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
            // The unsigned shift keeps the alpha byte from sign-extending: 0x80 becomes 128/255,
            // not a negative value.
            return new float[]{t[0], t[1], t[2], ((argb >>> 24) & 0xFF) / 255f};
        });
    }

    /** Fully-opaque ARGB of a user HSV. */
    private static int hsb(float h, float sat, float v) {
        return 0xFF000000 | Theme.rgb(Color.HSBtoRGB(h, sat, v));
    }

    private void applyHsv(ColorSetting s, float[] hsv) {
        // Alpha is scaled back into the top byte, for example 0.5 becomes round(127.5)=128.
        s.set(Math.round(hsv[3] * 255) << 24 | Theme.rgb(hsb(hsv[0], hsv[1], hsv[2])));
    }

    /**
     * The expanded picker: a saturation/value plane, a hue column, an opacity column and a
     * palette strip. Plane/columns drive their HSV component; swatches set the colour outright.
     */
    public void draw(MenuCanvas c, ColorSetting s, float x, float y, float w) {
        float[] v = hsvOf(s);
        // The 26 units left over hold a 5 gap, the 8-wide hue column, another 5 gap and the 8-wide
        // opacity column.
        float plane = w - 26, ph = 40;                 // saturation/value plane
        final int grid = 24;
        // Saturation is i/23, so the first column is exactly 0 and the last exactly 1. Each column
        // is widened by 0.8/k to hide seams.
        for (int i = 0; i < grid; i++)
            c.vgrad(x + plane * i / grid, y, plane / grid + 0.8f / c.k(), ph,
                    hsb(v[0], i / (float) (grid - 1), 1f), 0xFF000000);
        // Saturation runs along x. Value is inverted on y, so the top edge is value 1.
        c.outline(x + plane * v[1] - 2, y + ph * (1 - v[2]) - 2, 4, 4, 0xFFFFFFFF);
        float hx = x + plane + 5;                      // hue column
        for (int i = 0; i < 24; i++) {
            float seg = ph / 24f, sy = y + seg * i;
            c.vgrad(hx, sy, 8, seg + 0.8f / c.k(), hsb(i / 24f, 1f, 1f), hsb((i + 1) / 24f, 1f, 1f));
        }
        c.rect(hx - 1, y + ph * v[0] - 0.75f, 10, 1.5f, 0xFFFFFFFF);
        float ax = x + w - 8;                          // opacity column
        c.rect(ax, y, 8, ph, 0x33FFFFFF);              // checker stands in as flat wash
        c.vgrad(ax, y, 8, ph, 0xFF000000 | Theme.rgb(s.get()), Theme.rgb(s.get()));
        c.rect(ax - 1, y + ph * (1 - v[3]) - 0.75f, 10, 1.5f, 0xFFFFFFFF);

        // Click targets, each inside its own strip.
        c.hit(x, y, plane, ph, (b, _x, _y) -> { MenuCanvas.Drag d = (mx, my) -> {
            v[1] = clamp01((float) ((mx - x) / plane));
            v[2] = 1 - clamp01((float) ((my - y) / ph));
            applyHsv(s, v);
            // Each axis is cut into cells 0 to 16, and a*17+b gives every pair of the 17x17 grid
            // its own id.
            detent(v[1] * 0.5 + v[2] * 0.5, (int) (v[1] * 16) * 17 + (int) (v[2] * 16));
        }; d.move(_x, _y); return d; });
        c.hit(hx - 1, y, 10, ph, (b, _x, _y) -> { MenuCanvas.Drag d = (mx, my) -> {
            // Capped at 0.999 so the bottom edge doesn't wrap back to the red at hue 0 and the
            // cell stays at most 31.
            v[0] = clamp01((float) ((my - y) / ph)) * 0.999f;
            applyHsv(s, v);
            detent(1 - v[0], (int) (v[0] * 32));
        }; d.move(_x, _y); return d; });
        c.hit(ax - 1, y, 10, ph, (b, _x, _y) -> { MenuCanvas.Drag d = (mx, my) -> {
            v[3] = 1 - clamp01((float) ((my - y) / ph));
            applyHsv(s, v);
            detent(v[3], (int) (v[3] * 32));
        }; d.move(_x, _y); return d; });

        // Palette strip.
        float sy = y + ph + 6;
        for (int i = 0; i < ColorSetting.SWATCHES.length; i++) {
            int swatch = ColorSetting.SWATCHES[i];
            float sx = x + i * 15;
            c.rect(sx, sy, 11, 10, swatch);
            // Only RGB is compared, so a swatch stays outlined whatever the opacity.
            if (Theme.rgb(swatch) == Theme.rgb(s.get())) c.outline(sx - 1, sy - 1, 13, 12, 0xFFFFFFFF);
            // The cached HSV is dropped so the next draw reseeds it from the swatch's int.
            c.hit(sx, sy, 11, 10, (b, _x, _y) -> { s.set(swatch); forget(s); return null; });
        }
        String opLabel = Math.round(v[3] * 100) + "% opacity";
        c.text(opLabel, x + w - c.tw(opLabel, Fonts.MEDIUM, 7.5f), sy + 5, 7.5f, 0x99FFFFFF, Fonts.MEDIUM);
    }

    /** Soft UI tick when a slider crosses to a new detent — once per cell, not per pixel. */
    private void detent(double unit, int cell) {
        if (cell == lastDetent) return;
        lastDetent = cell;
        UiSounds.slider(unit);
    }
}
