package nz.telnevio.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FontDescription;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

import org.joml.Matrix3x2fStack;

/** Rendering primitives for the plain look — switches, pills, steppers and
 *  the centred text and chevrons they share, all drawn through the menu's
 *  {@link MenuCanvas}. */
public final class SimpleLook {

    /** Label size for every control drawn by this class (pills, steppers). */
    private static final float SMALL = 8.5f;

    /**
     * Holds only static drawing helpers, so it is never instantiated.
     */
    private SimpleLook() {
    }

    /** A non-clickable pill pointing the user at the .set command. */
    public static void openInGlassMenu(final SettingRow row, final Object pressKey) {
        pill(row, pressKey, "Change it with the .set command", row.controlX, row.right, null);
    }

    /** The theme's primary colour. */
    private static int accent() {
        return Theme.primary();
    }

    public static void centered(final MenuCanvas canvas, final String s, final float cx,
            final float y, final float size, final int col, final FontDescription font) {
        // Centres horizontally only: the measured width is halved and subtracted from cx, while y
        // is passed through unchanged.
        canvas.text(s, cx - canvas.tw(s, font, size) / 2f, y, size, col, font);
    }

    /** Ellipsize {@code s} to {@code max} px, or return it unchanged if it fits
     *  or no positive width is given. */
    public static String fit(final MenuCanvas canvas, final String s,
                      final FontDescription font, final float size, final float max) {
        // A max of zero or less means no limit, so the text is returned as given.
        return max <= 0 || canvas.tw(s, font, size) <= max
                ? s : canvas.ellipsize(s, font, size, max);
    }

    public static void switchControl(final MenuCanvas canvas, final Object key,
            final float x, final float y, final float w, final float h, final boolean on) {
        final Ui ui = canvas.ui();
        final int acc = accent();
        // t eases toward 1 when on and toward 0 when off, and drives the shadow, the track colour
        // and the knob position together.
        final float t = canvas.ease(key, MenuCanvas.SLOT_SWITCH, on, 9f, true);
        final float r = h / 2f;
        if (t > 0.01f) {
            // The shadow alpha scales with t (112 at full, 56 at t = 0.5) and sits in the top
            // byte. Below 0.01 the shadow is skipped, so an off switch casts none.
            ui.shadow(x, y + 1, w, h, r, 7, (Math.round(112 * t) << 24) | Theme.rgb(acc));
        }
        ui.fill(x, y, w, h, r, Ui.lerpColor(0xFF36343E, 0xFF000000 | Theme.rgb(acc), t));
        // The knob is 3 px smaller than the track height, leaving a 1.5 px inset on every side.
        final float kd = h - 3;
        // With w = 24 and h = 12, kd is 9 and the knob's left edge moves from x + 1.5 (off) to x +
        // 13.5 (on).
        final float kx = x + 1.5f + (w - 3 - kd) * t;
        ui.fill(kx, y + 1.5f, kd, kd, kd / 2f, 0xFFFAFAFC);
        ui.ring(kx, y + 1.5f, kd, kd, kd / 2f, 0.6f, 0x33000000);
    }

    /** A rounded bar with centred text, clickable when given an action. */
    public static void pill(final SettingRow row, final Object pressKey, final String text,
            final float a, final float b, final Runnable onClick) {
        final MenuCanvas canvas = row.canvas();
        final float t = canvas.ease(pressKey, MenuCanvas.SLOT_BUTTON, row.over(a, b), 16f, true);
        // The bar is inset 4 px above and below the row, and radius h / 2 makes its ends fully
        // round.
        final float h = row.h - 8f;
        canvas.ui().fill(a, row.y + 4f, b - a, h, h / 2f,
                Ui.lerpColor(0x1FFFFFFF, 0x38FFFFFF, t));
        // The text may use the bar width minus 16, which leaves 8 px clear at each end.
        centered(canvas, fit(canvas, text, Fonts.SEMIBOLD, SMALL, b - a - 16f),
                (a + b) / 2f, row.cy(), SMALL, 0xFFF4F4F7, Fonts.SEMIBOLD);
        if (onClick != null) {
            row.hit(a, b, (button, mouseX, mouseY) -> {
                onClick.run();
                return null;
            });
        }
    }

    /** A rounded bar with left and right chevrons around an accent-coloured value. */
    public static void stepper(final SettingRow row, final Object pressKey,
            final String text, final float a, final float b) {
        final MenuCanvas canvas = row.canvas();
        final float t = canvas.ease(pressKey, MenuCanvas.SLOT_BUTTON, row.over(a, b), 16f, true);
        final float h = row.h - 8f;
        canvas.ui().fill(a, row.y + 4f, b - a, h, h / 2f,
                Ui.lerpColor(0x1FFFFFFF, 0x38FFFFFF, t));
        final float cy = row.cy();
        final int dim = 0xB3FFFFFF;
        chevronLeft(canvas, a + 11, cy, 8, dim);
        canvas.icon(Icons.Icon.CHEVRON_RIGHT, b - 11, cy, 8, dim);
        // The value may use the bar width minus 34, which keeps it clear of the chevrons centred
        // 11 px in from each end.
        centered(canvas, fit(canvas, text, Fonts.SEMIBOLD, SMALL, b - a - 34f),
                (a + b) / 2f, cy, SMALL, 0xFF000000 | Theme.rgb(accent()), Fonts.SEMIBOLD);
    }

    /** A left-pointing chevron: the down chevron icon drawn in a pose rotated
     *  a quarter turn about its centre. */
    public static void chevronLeft(final MenuCanvas canvas, final float cx, final float cy,
                            final float size, final int col) {
        final GuiGraphicsExtractor g = canvas.graphics();
        final Ui ui = canvas.ui();
        final Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The pose works in mapped coordinates, so the centre is mapped first. Drawing at the
        // origin after the translate makes the quarter turn pivot on (cx, cy).
        pose.translate(ui.mapX(cx), ui.mapY(cy));
        // In y-down screen space a positive quarter turn carries the down chevron's direction to
        // the left.
        pose.rotate((float) (Math.PI / 2));
        // The size is scaled by k to match the mapped units the pose now uses, and the colour goes
        // through the canvas fade.
        Icons.draw(g, Icons.Icon.CHEVRON_DOWN, 0, 0, size * canvas.k(), canvas.fade(col));
        pose.popMatrix();
    }

}
