package nz.telnevio.client.hud;

import com.mojang.blaze3d.platform.Window;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.render.UiScale;
import nz.telnevio.config.ConfigManager;

/**
 * The drag/pin/scale layer shared by every widget: one id-rect map re-filled per frame, dragging
 * with corner-pinning, edge clamping, overlap resolution, and the per-element scale
 * saved as {@code hud.<id>.scale} extras.
 */
final class HudLayout {
    /**
     * Holds {x, y, w, h} per widget id for the current frame only; begin() clears it, so hit-tests
     * and overlap checks see only widgets placed since the last begin().
     */
    private final Map<String, float[]> rects = new HashMap<>();
    private final Map<String, Keys> keys = new HashMap<>();
    private ConfigManager config;
    private String dragging;
    private double dragDX, dragDY;
    private float baseK = 1f;

    /** The saved position/scale of one element, expressed as its key stems. */
    private static final class Keys {
        final String set, h, v, right, bottom, scale;

        Keys(String id) {
            set = "hud." + id + ".set";
            h = "hud." + id + ".h";
            v = "hud." + id + ".v";
            right = "hud." + id + ".right";
            bottom = "hud." + id + ".bottom";
            scale = "hud." + id + ".scale";
        }
    }

    void setConfig(ConfigManager config) {
        this.config = config;
    }

    /** Clears this frame's rect registry; called first in every paint. */
    void begin(float baseK) {
        this.baseK = baseK;
        rects.clear();
    }

    float baseK() {
        return baseK;
    }

    float[] rect(String id) {
        return rects.get(id);
    }

    Collection<float[]> rects() {
        return rects.values();
    }

    Map<String, float[]> entries() {
        return rects;
    }

    String dragging() {
        return dragging;
    }

    /** Key stems, created lazily and cached per id. */
    private Keys keys(String id) {
        Keys k = keys.get(id);
        if (k == null) {
            k = new Keys(id);
            keys.put(id, k);
        }
        return k;
    }

    /** Per-element size in 0.5..2.5 (default 1). Missing key reads as 1. */
    float size(String id) {
        // The clamp is applied on read, so a hand-edited or out-of-range saved scale still yields
        // 0.5..2.5. Without a config every element is at size 1.
        return config == null ? 1f : (float) Math.max(0.5, Math.min(2.5, config.getExtra(keys(id).scale, 1.0)));
    }

    /** Absolute content scale: the global {@code hudScale * factor} times the element's own. */
    float kFor(String id) {
        return baseK * size(id);
    }

    boolean press(double x, double y) {
        for (Map.Entry<String, float[]> e : rects.entrySet()) {
            float[] r = e.getValue();
            // Edges are inclusive, and if rects overlap, the first hit in HashMap order wins. The
            // grab offset stops the element jumping so its corner sits under the cursor.
            if (x >= r[0] && y >= r[1] && x <= r[0] + r[2] && y <= r[1] + r[3]) {
                dragging = e.getKey();
                dragDX = x - r[0];
                dragDY = y - r[1];
                return true;
            }
        }
        return false;
    }

    /** Moves the grabbed element with the cursor, clamped fully on-screen. */
    void drag(double x, double y) {
        float[] r = dragging == null ? null : rects.get(dragging);
        if (r == null || config == null) {
            return;
        }
        Window w = Minecraft.getInstance().getWindow();
        int sw = w.getGuiScaledWidth(), sh = w.getGuiScaledHeight();
        // min runs before max, so an element wider or taller than the screen ends up at 0 instead
        // of a negative position.
        double nx = Math.max(0, Math.min(sw - r[2], x - dragDX));
        double ny = Math.max(0, Math.min(sh - r[3], y - dragDY));
        // Pin to the nearest corner by which half of the screen the element sits in, and store
        // the offsets from that corner divided by the UI scale factor.
        boolean right = nx + r[2] / 2 > sw / 2.0;
        boolean bottom = ny + r[3] / 2 > sh / 2.0;
        double k = UiScale.factor();
        Keys d = keys(dragging);
        // place() checks this flag for exactly 1.0.
        config.putExtra(d.set, 1.0);
        config.putExtra(d.h, (right ? sw - nx - r[2] : nx) / k);
        config.putExtra(d.v, (bottom ? sh - ny - r[3] : ny) / k);
        config.putExtra(d.right, right ? 1.0 : 0.0);
        config.putExtra(d.bottom, bottom ? 1.0 : 0.0);
    }

    void release() {
        dragging = null;
    }

    /** Wheel hit-test: scales the widget under the cursor up or down by one step. */
    boolean scroll(double x, double y, double dir) {
        String hit = widgetAt(x, y);
        if (hit == null) {
            return false;
        }
        resize(hit, dir > 0 ? 0.1f : -0.1f);
        return true;
    }

    void resize(String id, float delta) {
        if (config == null) {
            return;
        }
        // Rounding to one decimal stops float drift from piling up over repeated steps, e.g. 1.0 +
        // 0.1 stays 1.1.
        float s = Math.round((size(id) + delta) * 10f) / 10f; // snap to the 0.1 grid
        config.putExtra(keys(id).scale, Math.max(0.5f, Math.min(2.5f, s)));
    }

    String widgetAt(double x, double y) {
        for (Map.Entry<String, float[]> e : rects.entrySet()) {
            float[] r = e.getValue();
            if (x >= r[0] && y >= r[1] && x <= r[0] + r[2] && y <= r[1] + r[3]) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Back to the defaults: unpinned, unscaled, and re-placed on the next frame. */
    void reset(Collection<String> ids) {
        if (config == null) {
            return;
        }
        for (String id : ids) {
            Keys d = keys(id);
            config.putExtra(d.set, 0.0);
            // Only the flag and scale are reset; the old offsets stay stored but are ignored while
            // set is 0.
            config.putExtra(d.scale, 1.0);
        }
    }

    /** The topmost y of the bottom-left widgets, feeding the chat lift. */
    float topInCorner(float chatRight, int sh) {
        // Counts rects whose left edge is left of the chat's right edge and whose top is in the
        // lower half of the screen. Returns Float.MAX_VALUE when none match, which chatLift reads
        // as no lift.
        float top = Float.MAX_VALUE;
        for (float[] r : rects.values()) {
            if (r[0] < chatRight && r[1] > sh * 0.5f) {
                top = Math.min(top, r[1]);
            }
        }
        return top;
    }

    /** Pinned-or-free placement: registers the rect and returns the drawn {x, y}. */
    float[] place(String id, float x, float y, float w, float h, int sw, int sh) {
        Keys d = keys(id);
        // Pinned: recompute from the saved offsets so window resizes keep the margin;
        // otherwise the natural layout position. Clamped on-screen, resolved against the others.
        boolean pinned = config != null && config.getExtra(d.set, 0.0) == 1.0;
        if (pinned) {
            double k = UiScale.factor();
            // Offsets were stored divided by the UI factor, so multiplying back keeps the same
            // on-screen margin. Example: 25 saved at factor 2 is 50 px from the pinned edge.
            double h0 = config.getExtra(d.h, 0.0) * k, v0 = config.getExtra(d.v, 0.0) * k;
            x = (float) (config.getExtra(d.right, 0.0) == 1.0 ? sw - h0 - w : h0);
            y = (float) (config.getExtra(d.bottom, 0.0) == 1.0 ? sh - v0 - h : v0);
        }
        x = Math.max(0, Math.min(sw - w, x));
        y = Math.max(0, Math.min(sh - h, y));

        // Free elements are pushed off anything they overlap. Pinned ones stay exactly where
        // the user put them.
        if (!pinned) {
        // Overlap is tested only against rects already placed this frame, so earlier-registered
        // widgets keep their spot and later ones move. Pinned rects still block free ones placed
        // after them.
        float gap = 5 * baseK;
        // The 24-step cap stops two blockers from bouncing an element back and forth forever; the
        // last position is kept.
        for (int iter = 0; iter < 24; iter++) {
            float[] hit = null;
            for (Map.Entry<String, float[]> o : rects.entrySet()) {
                float[] r = o.getValue();
                if (!o.getKey().equals(id) && x < r[0] + r[2] && x + w > r[0]
                        && y < r[1] + r[3] && y + h > r[1]) {
                    hit = r;
                    break;
                }
            }
            if (hit == null) {
                break;
            }
            // The cheapest escape on-screen: up, down, then to the blocker's side.
            float[][] cand = {
                    {x, hit[1] - h - gap},
                    {x, hit[1] + hit[3] + gap},
                    {x + w / 2 > sw / 2f ? hit[0] - w - gap : hit[0] + hit[2] + gap, y}};
            float bx = x, by = y, best = Float.MAX_VALUE;
            for (float[] c : cand) {
                // Candidates that would leave the screen are dropped. If all three are dropped,
                // the element stays where it is, still overlapping.
                if (c[0] < 0 || c[1] < 0 || c[0] + w > sw || c[1] + h > sh) {
                    continue;
                }
                // Manhattan distance. Because the comparison is strict, ties keep the earlier
                // candidate, so moving up beats moving down.
                float cost = Math.abs(c[0] - x) + Math.abs(c[1] - y);
                if (cost < best) {
                    best = cost;
                    bx = c[0];
                    by = c[1];
                }
            }
            if (best == Float.MAX_VALUE) {
                break;
            }
            x = bx;
            y = by;
        }
        } // pinned
        rects.put(id, new float[]{x, y, w, h});
        return new float[]{x, y};
    }
}
