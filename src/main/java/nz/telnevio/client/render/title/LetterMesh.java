package nz.telnevio.client.render.title;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an extruded mesh per letter: rasterize the glyph, sample its
 * anti-aliased coverage onto a grid, trace that with marching squares and
 * extrude front/back caps plus side quads with field normals.
 */
public final class LetterMesh {

    /**
     * v holds four vertices of six floats each: position x, y, z, then normal x, y, z.
     */
    public record Quad(float[] v, int side) {} // side: 0 cap, 1 edge (normal in data)
    public record Glyph(char c, List<Quad> quads, float width, float height, float bottom, float advance) {}

    /**
     * Font size in pixels for rasterizing; scale maps these units to output units.
     */
    private static final int RASTER = 256;
    private static final int STEP = 4; // contour grid: coverage sampled every 4 px

    private LetterMesh() {}

    /** One mesh per character of {@code text}, scaled so the height of 'H' is
     *  {@code lineMm}; {@code depth} is the extrusion thickness (centered on z).
     *  Empty when the font resource can't be loaded. */
    public static List<Glyph> build(String text, String ttf, float lineMm, float depth) {
        Font base;
        try (InputStream in = LetterMesh.class.getResourceAsStream(ttf)) {
            if (in == null) return List.of();
            base = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(Font.PLAIN, (float) RASTER);
        } catch (Exception ignored) {
            return List.of();
        }
        // Identity transform with antialiasing and fractional metrics, the same settings the
        // drawing hints use below.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // scale from raster units so the ink height of 'H' becomes lineMm
        float scale = (float) (lineMm / base.createGlyphVector(frc, "H").getVisualBounds().getHeight());
        List<Glyph> out = new ArrayList<>();
        for (int ci = 0; ci < text.length(); ci++) {
            char c = text.charAt(ci);
            GlyphVector gv = base.createGlyphVector(frc, String.valueOf(c));
            float adv = (float) gv.getGlyphMetrics(0).getAdvance() * scale;
            Rectangle2D b = gv.getVisualBounds();
            if (b.isEmpty()) { // space and friends: no mesh, pure advance
                out.add(new Glyph(c, List.of(), 0, 0, 0, adv));
                continue;
            }
            // The blank margin (three grid steps) keeps the outermost grid points below 0.5, so
            // every contour closes inside the field.
            int pad = 12;
            int w = (int) Math.ceil(b.getWidth()) + pad * 2;
            int h = (int) Math.ceil(b.getHeight()) + pad * 2;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setFont(base);
            g2.setColor(Color.WHITE);
            // draw so the ink starts at the padding; the glyph origin sits at (ox, oy)
            float ox = (float) (pad - b.getX());
            float oy = (float) (pad - b.getY());
            g2.drawGlyphVector(gv, ox, oy);
            g2.dispose();

            // 5×5 box average of the coverage around each grid point
            int gw = w / STEP + 1, gh = h / STEP + 1;
            float[][] field = new float[gw][gh];
            WritableRaster ras = img.getRaster();
            for (int x = 0; x < gw; x++) for (int y = 0; y < gh; y++) {
                float sum = 0;
                int n = 0;
                for (int dx = -STEP / 2; dx <= STEP / 2; dx++)
                    for (int dy = -STEP / 2; dy <= STEP / 2; dy++) {
                        int sx = x * STEP + dx, sy = y * STEP + dy;
                        if (sx >= 0 && sy >= 0 && sx < w && sy < h)
                            sum += ras.getSample(sx, sy, 0) / 255f;
                        n++;
                    }
                field[x][y] = sum / n;
            }

            // Ink centre in glyph units. Adding it to ox puts X() = 0 at the ink's horizontal
            // centre, while oy keeps Y() = 0 on the baseline.
            float inkCentreX = (float) (b.getX() + b.getWidth() / 2.0);
            Builder builder = new Builder(field, gw, gh, STEP,
                    scale, ox + inkCentreX, oy, depth);
            builder.trace();
            // extents in the same units as scale/advance, for layout
            float wMm = (float) b.getWidth() * scale;
            float capMm = (float) -b.getY() * scale;     // ink top above baseline (y=0)
            float descMm = (float) -(b.getY() + b.getHeight()) * scale; // ink bottom
            out.add(new Glyph(c, builder.quads, wMm, capMm, descMm, adv));
        }
        return out;
    }

    /** Marching-squares extrusion engine. */
    private static final class Builder {
        final float[][] f;
        final int gw, gh, step;
        final float px, ox, oy, z;
        final List<Quad> quads = new ArrayList<>();

        Builder(float[][] f, int gw, int gh, int step, float px, float ox, float oy, float z) {
            this.f = f; this.gw = gw; this.gh = gh; this.step = step;
            // Caps sit at ±depth/2.
            this.px = px; this.ox = ox; this.oy = oy; this.z = z / 2f;
        }

        float X(float gx) { return (gx * step - ox) * px; }
        /**
         * Image rows grow downward, so Y flips to y-up.
         */
        float Y(float gy) { return (oy - gy * step) * px; }
        float S(float gx, float gy) {
            int x0 = Math.max(0, Math.min(gw - 1, (int) Math.floor(gx)));
            // Bilinear lookup with indices clamped to the grid.
            int y0 = Math.max(0, Math.min(gh - 1, (int) Math.floor(gy)));
            int x1 = Math.min(gw - 1, x0 + 1), y1 = Math.min(gh - 1, y0 + 1);
            float tx = gx - x0, ty = gy - y0;
            return f[x0][y0] + (f[x1][y0] - f[x0][y0]) * tx
                    + (f[x0][y1] + (f[x1][y1] - f[x0][y1]) * tx
                        - (f[x0][y0] + (f[x1][y0] - f[x0][y0]) * tx)) * ty;
        }

        /** Outward 2D normal of the field at (gx,gy), as a unit vector. */
        float[] normal(float gx, float gy) {
            float e = 0.5f;
            // Central differences over half a cell. Grid y grows downward, so the y part is left
            // unnegated to point outward in y-up mesh space.
            float gdx = S(gx + e, gy) - S(gx - e, gy);
            float gdy = S(gx, gy + e) - S(gx, gy - e);
            float l = -gdx, m = gdy; // decreasing inside = outward
            float len = (float) Math.sqrt(l * l + m * m);
            // A flat field gives a zero normal.
            if (len < 1e-6f) return new float[]{0, 0};
            return new float[]{l / len, m / len};
        }

        /** Emits one cap per row run of fully-inside cells, and marching-squares
            caps and sides for every other cell. */
        void trace() {
            for (int y = 0; y + 1 < gh; y++) {
                int runStart = -1;
                // x runs one past the last cell, where in is forced false, so a run still open at
                // the row end is closed there. Fully inside cells are covered by the run cap and
                // never reach cell().
                for (int x = 0; x + 1 <= gw; x++) {
                    boolean in = x + 1 < gw && inside(x, y) && inside(x + 1, y)
                            && inside(x, y + 1) && inside(x + 1, y + 1);
                    if (in && runStart < 0) runStart = x;
                    if (!in && runStart >= 0) {
                        // cap quad over grid faces [runStart, x) on row y
                        float[][] cap = {
                                {runStart, y}, {x, y}, {x, y + 1}, {runStart, y + 1}};
                        face(cap);
                        runStart = -1;
                    }
                    if (x + 1 < gw && !in) cell(x, y); // partial cells only
                }
            }
        }

        boolean inside(int x, int y) { return f[x][y] >= 0.5f; }

        void cell(int x, int y) {
            int[][] c = {{x, y}, {x + 1, y}, {x + 1, y + 1}, {x, y + 1}};
            int mask = 0;
            for (int i = 0; i < 4; i++) if (inside(c[i][0], c[i][1])) mask |= 1 << i;
            // The mask is only used to skip cells with no corner inside.
            if (mask == 0) return;
            List<float[]> poly = new ArrayList<>();
            List<float[]> crossings = new ArrayList<>();
            // walk the cell boundary: corners inside contribute, crossings emit
            for (int i = 0; i < 4; i++) {
                int[] a = c[i], b = c[(i + 1) % 4];
                float fa = f[a[0]][a[1]], fb = f[b[0]][b[1]];
                if (fa >= 0.5f) poly.add(new float[]{a[0], a[1]});
                if ((fa >= 0.5f) != (fb >= 0.5f)) {
                    // Linear crossing of the 0.5 level: fa 0.9 and fb 0.4 give t = 0.8 along the
                    // edge.
                    float t = (0.5f - fa) / (fb - fa);
                    float[] pt = {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
                    poly.add(pt);
                    crossings.add(pt);
                }
            }
            // One inside corner gives three points, a triangle. A saddle (two opposite corners
            // inside) gives six, treated as joined across the cell.
            if (poly.size() >= 3) {
                face(poly.toArray(new float[0][]));
            }
            // Crossings pair in walk order. A saddle's four pair as first-second and third-fourth,
            // each pair cutting off one outside corner.
            for (int i = 0; i + 1 < crossings.size(); i += 2)
                side(crossings.get(i), crossings.get(i + 1));
        }

        /** One polygon → front and back quads fanned from its first vertex;
            the last quad repeats its final corner when the count runs out. */
        void face(float[][] g) {
            // A pentagon yields quads (0,1,2,3) and (0,3,4,4). A triangle yields one quad with its
            // third corner doubled.
            for (int i = 1; i + 1 < g.length; i += 2) {
                float[] a = g[0], b = g[i], c = g[i + 1];
                float[] d = (i + 2 < g.length) ? g[i + 2] : g[i + 1];
                // front (+z)
                quads.add(new Quad(new float[]{
                        X(a[0]), Y(a[1]), z, 0, 0, 1,
                        X(b[0]), Y(b[1]), z, 0, 0, 1,
                        X(c[0]), Y(c[1]), z, 0, 0, 1,
                        X(d[0]), Y(d[1]), z, 0, 0, 1}, 0));
                // back (-z), reversed winding
                quads.add(new Quad(new float[]{
                        X(d[0]), Y(d[1]), -z, 0, 0, -1,
                        X(c[0]), Y(c[1]), -z, 0, 0, -1,
                        X(b[0]), Y(b[1]), -z, 0, 0, -1,
                        X(a[0]), Y(a[1]), -z, 0, 0, -1}, 0));
            }
        }

        /** Contour segment → one side quad, normals sampled from the field at
            each end. */
        void side(float[] p, float[] q) {
            float[] n0 = normal(p[0], p[1]);
            float[] n1 = normal(q[0], q[1]);
            // Front edge p→q at +z, then back at -z. The normals lie in the xy plane.
            quads.add(new Quad(new float[]{
                    X(p[0]), Y(p[1]), z, n0[0], n0[1], 0,
                    X(q[0]), Y(q[1]), z, n1[0], n1[1], 0,
                    X(q[0]), Y(q[1]), -z, n1[0], n1[1], 0,
                    X(p[0]), Y(p[1]), -z, n0[0], n0[1], 0}, 1));
        }
    }
}
