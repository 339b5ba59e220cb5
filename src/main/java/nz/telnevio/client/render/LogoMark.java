package nz.telnevio.client.render;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The Temple crest, drawn from {@code assets/templenz/textures/gui/logo.png}, with a polygon path in
 * {@link #drawGeometry}.
 */
public final class LogoMark {
    private LogoMark() {}

    /** Each shape as flat {@code x,y} vertices (any winding, simple polygon), in a 128×128 unit box. */
    private static final float UNIT = 128f;

    /** The crest polygons, normalized to {@link #UNIT}. */
    private static final float[][] SHAPES = {
            {64, 4, 126, 50, 126, 68, 64, 24, 2, 68, 2, 50},
            {12, 72, 116, 72, 116, 88, 12, 88},
            {54, 88, 74, 88, 74, 108, 64, 124, 54, 108},
            {92, 88, 112, 88, 112, 106, 104, 114, 92, 114},
            {16, 88, 36, 88, 36, 100, 30, 100, 30, 107, 22, 107, 22, 99, 16, 99},
            {24, 110, 31, 110, 31, 116, 24, 116},
            {33, 118, 38, 118, 38, 123, 33, 123},
            {18, 120, 22, 120, 22, 124, 18, 124},
    };

    /** Square width of the logo for a given height. */
    public static float width(float height) {
        // The crest occupies a square UNIT box, so the width always equals the height.
        return height; // UNIT tall, UNIT wide
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("templenz", "textures/gui/logo.png");
    private static final int TEXTURE_SIZE = 192;

    /**
     * Draws the whole logo texture into a {@code height}-sized square at ({@code x}, {@code y}). {@code rgb} is not used.
     */
    public static void draw(GuiGraphicsExtractor graphics, float x, float y, float height, int rgb) {
        // The size is rounded to whole pixels and kept at least 1. The full 192×192 texture is
        // squeezed into size×size.
        int size = Math.max(1, Math.round(height));
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, TEXTURE,
                Math.round(x), Math.round(y),
                0f, 0f,
                size, size,
                TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE
        );
    }

    /**
     * A coin flip about the vertical axis (the {@code scale = |cos|} squash trick), with shaded depth slabs drifting
     * behind the face and a moving glint catching the face. All pure 2D.
     */
    public static void drawSpinning(GuiGraphicsExtractor graphics, float x, float y, float size, int rgb, double seconds) {
        // At 0.45 rad/s a full turn takes about 14 seconds.
        double angle = seconds * 0.45; // radians per second
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The 0.08 floor keeps the face a thin sliver when edge-on instead of collapsing to zero
        // width.
        float scaleX = Math.max(0.08f, Math.abs(cos));
        int alpha = rgb >>> 24 & 0xFF;
        // A zero alpha is treated as fully opaque, not as hidden.
        if (alpha == 0) alpha = 255;
        int px = Math.round(size);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Flip pivot: squash about the logo's own center.
        pose.translate(x + size / 2f, y + size / 2f);
        pose.scale(scaleX, 1f);
        pose.translate(-size / 2f, -size / 2f);

        // 3D hint: draw the logo as depth slabs, dim passes drifting with `sin` that brighten toward the front,
        // then the lit front pass on top.
        int slabs = 10;
        // The drift is applied inside the squashed pose, so dividing by scaleX cancels the squash.
        // The on-screen drift is therefore size × 0.10 × |sin|, at most a tenth of the size.
        float depth = size * 0.10f * Math.abs(sin) / Math.max(scaleX, 0.08f);
        // Math.signum(0) is 0, so a zero cos is replaced by 1 to keep the drift direction defined.
        float driftSign = -Math.signum(sin) * Math.signum(cos == 0f ? 1f : cos);
        // Slabs are drawn back to front: slab 10 at brightness 0.20, up to slab 1 at 0.695. Each
        // nearer pass then covers the farther ones, and the white face is drawn last.
        for (int slab = slabs; slab >= 1; slab--) {
            float dx = depth * slab / slabs * driftSign;
            float brightness = 0.20f + 0.55f * (1f - (float) slab / slabs);
            pose.pushMatrix();
            pose.translate(dx, 0f);
            blit(graphics, 0, 0, px, px, (alpha << 24) | shade(brightness));
            pose.popMatrix();
        }
        blit(graphics, 0, 0, px, px, (alpha << 24) | 0xFFFFFF);
        pose.popMatrix();

        // Glint: a light band sweeping the face as it catches the turn.
        float glintStrength = Math.max(0f, cos) * Math.abs(sin);
        if (glintStrength > 0.05f) {
            float glintW = Math.max(1f, size * scaleX * 0.18f);
            // The glint is drawn after popMatrix in plain screen coordinates, so the squash by
            // scaleX is applied by hand here.
            float glintX = x + size / 2f + size * scaleX * 0.45f * sin - glintW / 2f;
            graphics.fill(
                    Math.round(glintX), Math.round(y + size / 6f),
                    Math.round(glintX + glintW), Math.round(y + size - size / 6f),
                    (Math.round(glintStrength * 38f) << 24) | 0xFFFFFF
            );
        }
    }

    private static void blit(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int tint) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0f, 0f, w, h, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, tint);
    }

    private static int shade(float brightness) {
        // Clamped so that brightness values outside 0–1 cannot overflow into the other channels.
        int level = Math.max(0, Math.min(255, Math.round(brightness * 255f)));
        return (level << 16) | (level << 8) | level;
    }

    /** Draws the crest from {@link #SHAPES} as filled polygons. */
    public static void drawGeometry(GuiGraphicsExtractor graphics, float x, float y, float height, int rgb) {
        // For example, a height of 64 gives a scale of 0.5 for the 128-unit shapes.
        float scale = height / UNIT;
        for (float[] shape : SHAPES) fillPolygon(graphics, shape, x, y, scale, rgb);
    }

    /** White with {@code rgb}'s alpha, or fully opaque when that alpha is zero. */
    private static int tint(int rgb) {
        int alpha = rgb >>> 24 & 0xFF;
        return (alpha == 0 ? 255 : alpha) << 24 | 0xFFFFFF;
    }

    /** Scanline even-odd fill, which also handles concave polygons. */
    private static void fillPolygon(GuiGraphicsExtractor graphics, float[] points, float x, float y, float scale, int color) {
        int vertexCount = points.length / 2;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < vertexCount; i++) {
            float py = y + points[i * 2 + 1] * scale;
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
        }
        int y0 = (int) Math.floor(top);
        int y1 = (int) Math.ceil(bottom);
        // Each edge crosses a scanline at most once, so vertexCount slots are always enough.
        float[] crossings = new float[vertexCount];
        for (int row = y0; row < y1; row++) {
            // Rows are sampled at their pixel centers.
            float scanY = row + 0.5f;
            int count = 0;
            for (int i = 0; i < vertexCount; i++) {
                int next = (i + 1) % vertexCount;
                float ay = y + points[i * 2 + 1] * scale;
                float by = y + points[next * 2 + 1] * scale;
                // Horizontal edges never cross a sampled row and would divide by zero below.
                if (ay == by) continue;
                // The half-open range counts a vertex shared by two edges only once, which keeps
                // crossings paired.
                if (scanY < Math.min(ay, by) || scanY >= Math.max(ay, by)) continue;
                float ax = x + points[i * 2] * scale;
                float bx = x + points[next * 2] * scale;
                crossings[count++] = ax + (scanY - ay) / (by - ay) * (bx - ax);
            }
            if (count < 2) continue;
            Arrays.sort(crossings, 0, count);
            for (int i = 0; i + 1 < count; i += 2) {
                int xa = Math.round(crossings[i]);
                int xb = Math.round(crossings[i + 1]);
                // Spans narrower than a pixel after rounding are skipped.
                if (xb > xa) graphics.fill(xa, row, xb, row + 1, color);
            }
        }
    }
}
