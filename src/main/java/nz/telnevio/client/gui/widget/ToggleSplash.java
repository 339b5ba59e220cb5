package nz.telnevio.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.Module;

public final class ToggleSplash {

    private static final class Blob {
        final Module module;      // the toggle this splash belongs to
        final boolean enabling;   // splat-out (true) vs drain (false)
        /**
         * Age is measured from construction, so a splash starts when toggled() is called.
         */
        final long born = System.nanoTime();

        Blob(final Module module, final boolean enabling) {
            this.module = module;
            this.enabling = enabling;
        }

        /** Seconds since the flick. */
        double age() {
            return (System.nanoTime() - born) / 1e9;
        }
    }

    /** Splash lifetime in seconds. */
    private static final double LIFE = 0.85;

    private final List<Blob> blobs = new ArrayList<>();

    /** Fire a splash for a toggle; its direction follows {@link Module#isEnabled()}
     *  at the time of the call. */
    public void toggled(final Module module) {
        // The direction is read once, here, so this must be called after the module's state has
        // changed.
        blobs.add(new Blob(module, module.isEnabled()));
    }

    /** Drop splashes that have played out. */
    public void expire() {
        // Splashes are only removed here. Until then, draw() clamps t at 1: an enabling blob rests
        // at full size, and a disabling one has faded to zero.
        blobs.removeIf(b -> b.age() > LIFE);
    }

    /**
     * Draw the toggle blob at {@code (x, y, w, h)} — a quiet idle wobble while
     * on, and a squash/stretch animation with flung droplets while a splash is
     * live for the module. Falls back to a flat fill when glass is unavailable.
     */
    public void draw(final MenuCanvas canvas, final Module module, final boolean on, final int acc,
                     final float x, final float y, final float w, final float h) {
        final Ui ui = canvas.ui();
        final float k = canvas.k();

        // Latest splash for this module, if any.
        Blob live = null;
        // Blobs are appended in firing order, so the last match is the newest splash for this
        // module.
        for (final Blob b : blobs) if (b.module == module) live = b;

        float sx = 1f, sy = 1f;                 // per-axis blob squash/stretch
        float fade = on ? 1f : 0f;              // paint alpha (0 = invisible)
        float lift = 0f;                        // vertical centre drift

        if (live != null) {
            // --- live flick ----------------------------------------------------
            final double age = live.age();
            final double t = Math.min(1.0, age / LIFE);        // 0 -> 1 over the splash
            // lp reaches 1 at 30% of the life (about 0.26 s) and holds there. At t = 0.15, lp = 1
            // − 0.5³ = 0.875.
            final double lp = 1.0 - Math.pow(1.0 - Math.min(1.0, t / 0.30), 3); // quick ease-out, no overshoot
            final double tail = t < 0.30 ? 0 : (t - 0.30) / 0.70;
            // The wobble runs over the last 70% of the life: 1.2 sine cycles under a (1 − tail)²
            // envelope, ending at exactly 0.
            final double wob = t < 0.30 ? 0 : Math.sin(tail * Math.PI * 2.4) * Math.pow(1.0 - tail, 2);

            if (live.enabling) {
                // flick ON: the blob splats out squashed flat and wide, then
                // settles back to a round pill with a decaying wobble
                sx = (float) (0.55 + 0.45 * lp + wob * 0.10);
                // At the start the blob is 55% wide and 30% tall. Once lp is 1 and the wobble has
                // died it is back to 1 × 1.
                sy = (float) (0.30 + 0.70 * lp - wob * 0.16);
                // Fully opaque from lp ≈ 0.71.
                fade = (float) Math.min(1.0, lp * 1.4);
            } else {
                // flick OFF: the blob widens, flattens, sinks and fades out
                sx = (float) (1.0 + 0.30 * lp + wob * 0.08);
                // At lp = 1 the blob is 130% wide and 5% tall; sy never goes negative.
                sy = (float) Math.max(0, 1.0 - 0.95 * lp);
                lift = (float) (lp * h * 0.35);             // centre sinks downward
                // Reaches zero at t = 0.8, before the life ends.
                fade = (float) Math.max(0, 1.0 - t * 1.25); // fades out slightly early
            }
        } else if (on) {
            // --- idle wobble while ON ------------------------------------------
            // the identity hash puts each toggle's wobble out of phase
            final double ph = Theme.time() * 1.7 + (System.identityHashCode(module) % 628) / 100.0;
            sx = (float) (1.0 + Math.sin(ph) * 0.018);
            sy = (float) (1.0 - Math.sin(ph) * 0.022);
        }

        // An off toggle with no live splash has fade 0 and exits here without drawing.
        if (fade <= 0.01f) {
            // nothing visible to draw
            return;
        }

        final float cx = x + w / 2f;
        final float cy = y + h / 2f + lift;
        final float bw = w * sx;
        final float bh = h * sy;
        final float bx = cx - bw / 2f;
        final float by = cy - bh / 2f;
        final float r = bh / 2f;
        final int bodyCol = Theme.rgb(Fx.lerp(acc, 0xFFE9B949, 0.35));   // warm body
        final int hiCol = Theme.rgb(0xFFFFE3A1);                          // light highlight
        // The caller's alpha is restored on every exit path below, including the flat fallback.
        final float savedAlpha = ui.alpha();
        ui.alpha(savedAlpha * fade);
        // The room check comes before any glass drawing, so the fallback never mixes with a
        // partial glass body.
        if (!ui.glassRenderer().hasRoom(0, 8)) {
            // No glass room left: flat fill instead.
            ui.fill(bx, by, bw, bh, r, 0x66000000 | bodyCol);
            ui.alpha(savedAlpha);
            return;
        }

        // 1) grounding shadow under the body (offset down)
        ui.shadow(bx + bw * 0.06f, by + bh * 0.22f, bw * 0.88f, bh * 0.90f, r, 3.5f, 0x4A000000);

        // 2) translucent body with a refractive lens over it
        ui.fill(bx, by, bw, bh, r, 0x33000000 | bodyCol);
        ui.lens(bx, by, bw, bh, r, 1f, 0.90f);

        // 3) the coloured rim
        ui.ring(bx, by, bw, bh, r, Math.max(0.5f, 0.90f / k), 0x59000000 | hiCol);

        // 4) highlights on top of the glass
        ui.fill(bx + bw * 0.16f, by + bh * 0.17f, bw * 0.26f, bh * 0.30f, bh * 0.15f, 0x8CFFFFFF);
        ui.fill(bx + bw * 0.12f, by + bh * 0.52f, bw * 0.30f, bh * 0.22f, bh * 0.11f, 0x2EFFFFFF);
        ui.fill(bx + bw * 0.45f, by + bh * 0.66f, bw * 0.42f, bh * 0.26f, bh * 0.13f, 0x40000000 | hiCol);

        // 5) bottom lip — a thin line inset from the rim
        ui.fill(bx + bw * 0.12f, by + bh - Math.max(0.6f, 1.1f / k), bw * 0.76f, Math.max(0.6f, 1.1f / k),
                Math.max(0.3f, 0.5f / k), 0x66000000 | hiCol);

        // --- ring and droplets while the splash plays ---------------------------
        if (live != null) {
            splash(canvas, live, cx, cy, w, h, bodyCol, hiCol);
        }
        ui.alpha(savedAlpha);
    }

    /**
     * An expanding impact ring around the body and a burst of small glossy
     * droplets flung outward on arcs, shrinking and fading as they travel.
     * When enabling, the burst starts a little after the flick.
     */
    private void splash(final MenuCanvas canvas, final Blob blob, final float cx, final float cy,
                        final float w, final float h, final int bodyCol, final int hiCol) {
        final Ui ui = canvas.ui();
        final float k = canvas.k();
        final double age = blob.age();
        final double t = Math.min(1.0, age / LIFE);
        // When enabling, p stays 0 until t = 0.18 and then runs to 1 over the remaining 82%.
        final double p = blob.enabling ? Math.max(0, (t - 0.18) / 0.82) : t;
        // Nothing is drawn before the burst starts or after it ends.
        if (p <= 0 || p >= 1) return;

        final float d = (float) (1.0 - Math.pow(1.0 - p, 2.2));   // ease-out, no overshoot
        final float fade = (float) Math.pow(1.0 - p, 1.6);

        // impact ring — expands and thins out as the splash plays
        final float ringW = w * (0.55f + d * 0.85f);
        final float ringH = h * (0.70f + d * 0.75f);
        final float savedAlpha = ui.alpha();
        ui.alpha(savedAlpha * fade);
        ui.ring(cx - ringW / 2f, cy - ringH / 2f, ringW, ringH, ringH / 2f,
                Math.max(0.5f, 1.1f / k), 0x8C000000 | hiCol);
        ui.alpha(savedAlpha);

        // Droplets fanned evenly around the body; the OFF direction offsets
        // their angles by half a radian.
        final int n = 6;
        for (int i = 0; i < n; i++) {
            final double a0 = (2 * Math.PI * i / n) + (blob.enabling ? 0 : 0.5);
            // Distance grows linearly with p, while size and alpha fall.
            final double spread = (w * 0.34 + h * 0.50) * p;        // how far the droplet has flown
            final double dx = Math.cos(a0) * spread;
            // vertically flattened spread, lifted on an arc that rises then settles
            final double dy = Math.sin(a0) * spread * 0.42
                    - Math.sin(p * Math.PI) * h * 0.45;
            // The diameter shrinks from 0.34·h to 0.14·h. With h = 4 it falls below 0.6 after p ≈
            // 0.95, and those late droplets are skipped.
            final float dr = (float) (h * (0.34 - 0.20 * p));        // shrinks as it travels
            if (dr < 0.6f) continue;
            // Each droplet sets its own alpha and restores the saved alpha afterwards.
            ui.alpha(savedAlpha * (float) Math.pow(1.0 - p, 1.4));
            // the droplet itself — a small glossy bead
            ui.fill((float) (cx + dx) - dr / 2f, (float) (cy + dy) - dr / 2f, dr, dr, dr / 2f,
                    0x4D000000 | bodyCol);
            ui.lens((float) (cx + dx) - dr / 2f, (float) (cy + dy) - dr / 2f, dr, dr, dr / 2f,
                    1f, 0.75f);
            ui.alpha(savedAlpha);
        }
    }
}
