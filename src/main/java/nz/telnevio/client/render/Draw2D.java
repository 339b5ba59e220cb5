package nz.telnevio.client.render;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Flat 2D shapes in GUI coordinates. The {@code pixel*} shapes snap their edges to whole device
 * pixels and take their line widths and corner radii in device pixels, so thin lines stay crisp at
 * any GUI scale; they draw into any {@link Rects} sink, such as a {@link ShapeBatch}, or straight
 * into the frame.
 */
public final class Draw2D {
    /** Takes axis-aligned rects in device pixels. */
    @FunctionalInterface
    public interface Rects {
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    private Draw2D() {}

    /** Device pixels per GUI unit. */
    public static float guiScale() {
        return (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** A filled rect; a side thinner than a device pixel still draws one pixel. */
    public static void rect(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        if (x0 == x1 || y0 == y1) return;
        float s = guiScale();
        int ax = Math.round(Math.min(x0, x1) * s), bx = Math.round(Math.max(x0, x1) * s);
        int ay = Math.round(Math.min(y0, y1) * s), by = Math.round(Math.max(y0, y1) * s);
        inPixels(g, out -> out.fill(ax, ay, Math.max(bx, ax + 1), Math.max(by, ay + 1), color));
    }

    /** A frame {@code thickness} GUI units wide, inside the rect. */
    public static void outline(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float thickness, int color) {
        rect(g, x0, y0, x1, y0 + thickness, color);
        rect(g, x0, y1 - thickness, x1, y1, color);
        rect(g, x0, y0 + thickness, x0 + thickness, y1 - thickness, color);
        rect(g, x1 - thickness, y0 + thickness, x1, y1 - thickness, color);
    }

    /** A line {@code width} GUI units thick. */
    public static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float s = guiScale();
        int length = Math.round((float) Math.sqrt(dx * dx + dy * dy) * s);
        int half = Math.max(1, Math.round(width * s)) / 2;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x0, y0);
        pose.rotate((float) Math.atan2(dy, dx));
        pose.scale(1f / s, 1f / s);
        g.fill(0, -half, length, Math.max(1, Math.round(width * s)) - half, color);
        pose.popMatrix();
    }

    /** A filled disc of radius {@code r} GUI units. */
    public static void circle(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        pixelRound(g, cx - r, cy - r, cx + r, cy + r, r * guiScale(), color);
    }

    /** A rect with its edges on the nearest device pixels. */
    public static void pixelRect(Rects out, float x0, float y0, float x1, float y1, int color) {
        float s = guiScale();
        out.fill(Math.round(x0 * s), Math.round(y0 * s), Math.round(x1 * s), Math.round(y1 * s), color);
    }

    public static void pixelRect(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        inPixels(g, out -> pixelRect(out, x0, y0, x1, y1, color));
    }

    /** A frame {@code width} device pixels wide, inside the rect. */
    public static void pixelOutline(Rects out, float x0, float y0, float x1, float y1, int width, int color) {
        float s = guiScale();
        int ax = Math.round(x0 * s), ay = Math.round(y0 * s), bx = Math.round(x1 * s), by = Math.round(y1 * s);
        out.fill(ax, ay, bx, ay + width, color);
        out.fill(ax, by - width, bx, by, color);
        out.fill(ax, ay + width, ax + width, by - width, color);
        out.fill(bx - width, ay + width, bx, by - width, color);
    }

    public static void pixelOutline(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int width, int color) {
        inPixels(g, out -> pixelOutline(out, x0, y0, x1, y1, width, color));
    }

    /** The four corners of a frame, each arm {@code corner} GUI units long and {@code width} device pixels wide. */
    public static void pixelCorners(Rects out, float x0, float y0, float x1, float y1, int width, float corner, int color) {
        float s = guiScale();
        int ax = Math.round(x0 * s), ay = Math.round(y0 * s), bx = Math.round(x1 * s), by = Math.round(y1 * s);
        int arm = Math.max(width, Math.round(corner * s));
        // Each corner: the horizontal arm, then the vertical arm below or above it.
        out.fill(ax, ay, ax + arm, ay + width, color);
        out.fill(ax, ay + width, ax + width, ay + arm, color);
        out.fill(bx - arm, ay, bx, ay + width, color);
        out.fill(bx - width, ay + width, bx, ay + arm, color);
        out.fill(ax, by - width, ax + arm, by, color);
        out.fill(ax, by - arm, ax + width, by - width, color);
        out.fill(bx - arm, by - width, bx, by, color);
        out.fill(bx - width, by - arm, bx, by - width, color);
    }

    /** A filled rect with corners rounded to {@code radius} device pixels, one strip per pixel row of each corner. */
    public static void pixelRound(Rects out, float x0, float y0, float x1, float y1, float radius, int color) {
        float s = guiScale();
        int ax = Math.round(x0 * s), ay = Math.round(y0 * s), bx = Math.round(x1 * s), by = Math.round(y1 * s);
        if (bx <= ax || by <= ay) return;
        float r = Math.min(radius, Math.min(bx - ax, by - ay) / 2f);
        // Rows from top and bottom that fall within a corner; never past the middle row.
        int rows = Math.min((int) Math.ceil(r), (by - ay) / 2);
        for (int i = 0; i < rows; i++) {
            float dy = r - (i + 0.5f);
            int inset = Math.round(r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy)));
            out.fill(ax + inset, ay + i, bx - inset, ay + i + 1, color);
            out.fill(ax + inset, by - i - 1, bx - inset, by - i, color);
        }
        if (ay + rows < by - rows) out.fill(ax, ay + rows, bx, by - rows, color);
    }

    public static void pixelRound(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float radius, int color) {
        inPixels(g, out -> pixelRound(out, x0, y0, x1, y1, radius, color));
    }

    /** Hands {@code draw} the frame's fill with the pose scaled to device pixels. */
    private static void inPixels(GuiGraphicsExtractor g, Consumer<Rects> draw) {
        float s = guiScale();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / s, 1f / s);
        draw.accept(g::fill);
        pose.popMatrix();
    }
}
