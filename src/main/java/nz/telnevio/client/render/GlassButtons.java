/*
 * Draws buttons as glass pills with a spring-driven droplet that chases the cursor, expanding
 * ripples and a click splash. Animation state for each button lives in a weak map keyed by the
 * button, so entries can be dropped once the button is otherwise unreferenced. mouse() stores the
 * cursor used by clicked() and by the simulation, and clicked() records a splash and a ripple.
 * draw() checks that the effect can be drawn, advances the simulation by the elapsed time and
 * emits layered shapes through the glass renderer; it returns false, drawing nothing, whenever any
 * check fails.
 */
package nz.telnevio.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.module.ModuleManager;

public final class GlassButtons {
    /**
     * Bead position bx/by is relative to the button's top-left and moves with velocity vx/vy;
     * tx/ty is a tail that springs toward the bead, wob and stretch are damped springs, axis is
     * the eased direction of motion, and the ripple arrays form a four-slot ring buffer.
     */
    private static final class State {
        float hover;
        long splash;
        /**
         * Set at construction, so the first frame's dt is measured from creation and then capped
         * in draw().
         */
        long last = System.nanoTime();
        boolean seeded;
        boolean wasHovered;
        float bx, by;
        float vx, vy;
        float tx, ty;
        float tvx, tvy;
        float wob;
        float wobV;
        float stretch;
        float stretchV;
        float lastVx, lastVy;
        float axisX = 1f;
        float axisY = 0f;
        float lastMx, lastMy;
        float travel;
        final float[] rippleX = new float[RIPPLES];
        final float[] rippleY = new float[RIPPLES];
        final long[] rippleBorn = new long[RIPPLES];
        int nextRipple;
    }

    private static final Map<AbstractButton, State> STATES = new WeakHashMap<>();
    /**
     * Integration step of 1/240 s; a frame's dt is split into steps of this size.
     */
    private static final float STEP = 0.004166667f;
    private static final int RIPPLES = 4;
    private static final double RIPPLE_LIFE = 0.75;
    /**
     * Both start at -1 until mouse() is first called.
     */
    private static int mouseX = -1;
    private static int mouseY = -1;

    private GlassButtons() {}

    /**
     * Any missing link, whether no module manager or no MenuModule, yields false rather than an
     * exception.
     */
    public static boolean enabled() {
        ModuleManager modules = TempleNzClient.modules();
        MenuModule menu = modules == null ? null : modules.get(MenuModule.class);
        return menu != null && menu.glassButtons();
    }

    public static void mouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public static void clicked(AbstractButton button) {
        // Clicks on inactive buttons leave no state and no animation.
        if (!button.isActive()) {
            return;
        }
        State state = STATES.computeIfAbsent(button, ignored -> new State());
        long now = System.nanoTime();
        state.splash = now;
        // A click kicks the wobble spring harder than hover entry (+7) or hover exit (-4).
        state.wobV += 14f;
        ripple(state, mouseX - button.getX(), mouseY - button.getY(), now);
    }

    public static boolean draw(AbstractButton button, GuiGraphicsExtractor graphics) {
        GlassRenderer glass = TempleNzClient.glass();
        if (!enabled() || glass == null || !glass.available()) {
            return false;
        }
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        // Pills under 8 px in either dimension are left to normal rendering.
        if (w < 8 || h < 8) {
            return false;
        }
        // Both corners must lie inside the scissor, so a partly clipped button falls back instead
        // of drawing glass outside the clip.
        if (!graphics.containsPointInScissor(x, y) || !graphics.containsPointInScissor(x + w - 1, y + h - 1)) {
            return false;
        }
        if (!glass.hasRoom(1, 20)) {
            return false;
        }
        glass.placeLayer(graphics);
        State state = STATES.computeIfAbsent(button, ignored -> new State());
        long now = System.nanoTime();
        // Capping at 0.1 s keeps a long gap between frames from running a large simulation: a 2 s
        // gap integrates only 0.1 s, which is 24 steps.
        float dt = Math.min(0.1f, (now - state.last) / 1e9f);
        state.last = now;

        boolean active = button.isActive();
        boolean hovered = active && button.isHoveredOrFocused();
        // Exponential approach toward 1 or 0: at 60 fps dt is about 0.0167, so hover closes 20% of
        // the remaining gap each frame.
        state.hover += ((hovered ? 1f : 0f) - state.hover) * Math.min(1f, dt * 12f);
        simulate(state, x, y, w, h, hovered, dt, now);

        float alpha = Math.max(0f, Math.min(1f, button.getAlpha()));
        int gold = 0x00e9b949;
        int goldLight = 0x00ffe3a1;
        float centerX = x + w / 2f;
        float centerY = y + h / 2f;

        // Wobble widens the pill 2% and flattens it 8% per unit; with wob clamped to ±1.2 the
        // height stays between 0.904h and 1.096h.
        float bigW = w * (1f + 0.02f * state.wob);
        float bigH = h * (1f - 0.08f * state.wob);
        float bigX = centerX - bigW / 2f;
        float bigY = centerY - bigH / 2f;
        float bigR = bigH / 2f;
        glass.glass(bigX, bigY, bigW, bigH, bigR, alpha);

        // Disabled buttons get only a dark veil and skip the hover, ripple and splash layers.
        if (!active) {
            fill(glass, bigX, bigY, bigW, bigH, bigR, argb(0.32f * alpha, 0));
            return true;
        }

        float glow = state.hover;
        fill(glass, bigX, bigY, bigW, bigH, bigR, argb((0.06f + 0.10f * glow) * alpha, gold));
        ring(glass, bigX, bigY, bigW, bigH, bigR, 1f, argb((0.18f + 0.40f * glow) * alpha, goldLight));

        // splash stays nonzero after the first click, so ripples keep being drawn and expiring
        // even when the button is not hovered.
        if (glow > 0.02f || state.splash != 0) {
            ripples(glass, state, x, y, bigX, bigY, bigW, bigH, now, alpha, goldLight, gold);
        }
        if (glow > 0.02f) {
            bead(glass, state, x, y, bigX, bigY, bigW, bigH, glow, alpha, now, gold, goldLight);
        }
        // The splash lasts 0.85 s, and age is normalized to a 0..1 progress for splash().
        double age = (now - state.splash) / 1e9;
        if (state.splash != 0 && age < 0.85) {
            splash(glass, x, y, w, h, (float) (age / 0.85), alpha, gold, goldLight);
        }
        return true;
    }

    private static void simulate(State state, int x, int y, int w, int h, boolean hovered, float dt, long now) {
        // Off the button, the bead's target falls back to the centre.
        boolean in = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float targetX = in ? mouseX - x : w / 2f;
        float targetY = in ? mouseY - y : h / 2f;

        // Seeding on the first call starts the bead at its target instead of springing in from the
        // origin.
        if (!state.seeded) {
            state.bx = targetX;
            state.by = targetY;
            state.tx = targetX;
            state.ty = targetY;
            state.lastMx = mouseX;
            state.lastMy = mouseY;
            state.seeded = true;
        }
        // Entering hover snaps the bead and its tail to the cursor with zero velocity, so the
        // droplet appears under the pointer and does not slide in.
        if (hovered && !state.wasHovered) {
            state.bx = targetX;
            state.by = targetY;
            state.tx = targetX;
            state.ty = targetY;
            state.vx = 0f;
            state.vy = 0f;
            state.tvx = 0f;
            state.tvy = 0f;
            state.wobV += 7f;
            ripple(state, targetX, targetY, now);
        } else if (!hovered && state.wasHovered) {
            state.wobV -= 4f;
        }
        state.wasHovered = hovered;

        // Per-frame cursor movement pumps the wobble, capped at 24 px (a kick of at most 2.16).
        // Every 16 px of travel spawns a ripple: at 10 px per frame, travel reads 10 and then 20,
        // so a ripple appears every second frame.
        if (hovered && in) {
            float move = (float) Math.hypot(mouseX - state.lastMx, mouseY - state.lastMy);
            state.wobV += Math.min(move, 24) * 0.09f;
            state.travel += move;
            if (state.travel > 16f) {
                state.travel = 0f;
                ripple(state, targetX, targetY, now);
            }
        }
        state.lastMx = mouseX;
        state.lastMy = mouseY;

        // Skip the simulation once everything has settled.
        boolean moving = hovered || Math.abs(state.wob) >= 0.002f || Math.abs(state.wobV) >= 0.01f
                || Math.abs(state.vx) >= 0.5f || Math.abs(state.vy) >= 0.5f
                || Math.abs(state.stretchV) >= 0.01f;
        // Once settled and unhovered, integration is skipped, which also discards that frame's dt.
        if (!moving) {
            return;
        }

        // Fixed-step spring integration for the bead, its trailing tail and the wobble.
        float remaining = dt;
        // The last step may be partial: dt = 0.01 runs steps of 1/240, 1/240 and about 0.00167,
        // after which remaining drops to zero or below.
        while (remaining > 0.00001f) {
            float step = Math.min(STEP, remaining);
            // The bead uses a stiff spring (190, damping 12), the tail follows the bead on a
            // softer one (95, damping 9), and the wobble spring is stiffer still (340, damping 8).
            state.vx += ((targetX - state.bx) * 190f - state.vx * 12f) * step;
            state.vy += ((targetY - state.by) * 190f - state.vy * 12f) * step;
            state.bx += state.vx * step;
            state.by += state.vy * step;
            state.tvx += ((state.bx - state.tx) * 95f - state.tvx * 9f) * step;
            state.tvy += ((state.by - state.ty) * 95f - state.tvy * 9f) * step;
            state.tx += state.tvx * step;
            state.ty += state.tvy * step;
            state.wobV += (-state.wob * 340f - state.wobV * 8f) * step;
            state.wob += state.wobV * step;

            // Acceleration is estimated from the change in velocity over the step; above 1 the
            // stretch axis eases toward the direction of motion and stretch velocity gets a kick
            // capped at 9.
            float ax = (state.vx - state.lastVx) / Math.max(step, 1e-4f);
            float ay = (state.vy - state.lastVy) / Math.max(step, 1e-4f);
            state.lastVx = state.vx;
            state.lastVy = state.vy;
            float accel = (float) Math.hypot(ax, ay);
            if (accel > 1f) {
                float sp = Math.max(0.0001f, (float) Math.hypot(state.vx, state.vy));
                state.axisX += (state.vx / sp - state.axisX) * Math.min(1f, step * 18f);
                state.axisY += (state.vy / sp - state.axisY) * Math.min(1f, step * 18f);
                state.stretchV += Math.min(accel * 0.00022f, 9f);
            }
            state.stretchV += (-state.stretch * 260f - state.stretchV * 7.5f) * step;
            state.stretch += state.stretchV * step;
            remaining -= STEP;
        }
        // Clamped after integration so large kicks cannot produce extreme shapes.
        state.stretch = Math.max(-0.45f, Math.min(0.75f, state.stretch));
        state.wob = Math.max(-1.2f, Math.min(1.2f, state.wob));
    }

    private static void bead(GlassRenderer glass, State state, int x, int y, float bx, float by, float bw, float bh,
                             float hover, float alpha, long now, int gold, int goldLight) {
        // Base size is 86% of the pill height, scaled from 60% to 100% by hover, with a 3% pulse
        // of 5.5 rad/s.
        float base = bh * 0.86f * (0.6f + 0.4f * hover) * (1f + 0.03f * (float) Math.sin(now / 1e9 * 5.5));
        float ax = Math.abs(state.axisX);
        float ay = Math.abs(state.axisY);
        float stretch = state.stretch;
        // Stretch lengthens the bead along the motion axis and narrows the other dimension by 0.6
        // of that amount; wobble adds a further 10% length and 12% less width.
        float len = base * (1f + stretch * ax - stretch * ay * 0.6f) * (1f + 0.10f * state.wob);
        float wid = base * (1f + stretch * ay - stretch * ax * 0.6f) * (1f - 0.12f * state.wob);
        float beadW = Math.min(len, bw - 2f);
        float beadH = Math.min(wid, bh - 1.5f);
        float dropletX = x + state.bx;
        float dropletY = y + state.by;
        float beadX = clamp(dropletX, bx + beadW / 2f + 1f, bx + bw - beadW / 2f - 1f);
        float beadY = clamp(dropletY, by + beadH / 2f + 0.5f, by + bh - beadH / 2f - 0.5f);

        // Squash measures how far the clamp pushed the bead back from the droplet relative to its
        // size, capped at 0.42. For example, beadW 10 pushed 2 px gives squashX 0.2, so drawW
        // becomes 0.8x and drawH 1.16x, as if pressed against the edge.
        float squashX = Math.min(0.42f, Math.abs(dropletX - beadX) / Math.max(beadW, 0.001f));
        float squashY = Math.min(0.42f, Math.abs(dropletY - beadY) / Math.max(beadH, 0.001f));
        float drawW = beadW * (1f - squashX) * (1f + squashY * 0.8f);
        float drawH = beadH * (1f - squashY) * (1f + squashX * 0.8f);
        float drawX = beadX - drawW / 2f;
        float drawY = beadY - drawH / 2f;
        float drawR = Math.min(drawW, drawH) / 2f;

        float lag = (float) Math.hypot(state.bx - state.tx, state.by - state.ty);
        // The tail appears only once lag exceeds 22% of the bead width, and reaches full size at a
        // lag of 90% of the width.
        if (lag > drawW * 0.22f) {
            float trail = Math.min(drawH * 0.70f, drawW * 0.45f) * Math.min(1f, lag / (drawW * 0.9f));
            float tx = clamp(x + state.tx - trail / 2f, bx + 2f, bx + bw - trail - 2f);
            float ty = clamp(y + state.ty - trail / 2f, by + 1.5f, by + bh - trail - 1.5f);
            fill(glass, tx, ty + 0.6f, trail, trail, trail / 2f, argb(0.16f * hover * alpha, 0));
            if (glass.hasLensRoom(1)) {
                glass.lens(tx, ty, trail, trail, trail / 2f, 0.9f * hover * alpha, 0.85f * hover);
            }
        }

        // Order matters: an offset shadow first, then the lens, a gold tint, a light cap along the
        // bottom and finally the highlight on top.
        fill(glass, drawX - drawW * 0.06f, drawY + drawH * 0.16f, drawW * 1.12f, drawH, drawR, argb(0.20f * hover * alpha, 0));
        if (glass.hasLensRoom(1)) {
            glass.lens(drawX, drawY, drawW, drawH, drawR, hover * alpha, 1f);
        }
        fill(glass, drawX, drawY, drawW, drawH, drawR, argb(0.07f * hover * alpha, gold));
        float capW = drawW * 0.66f;
        fill(glass, beadX - capW / 2f, drawY + drawH - 1.2f, capW, 1.1f, 0.55f, argb(0.30f * hover * alpha, goldLight));

        float hlW = drawW * 0.20f;
        float hlH = drawH * 0.15f;
        // The highlight shifts against the bead's velocity and is kept at least 1 px inside the
        // bead.
        float hlX = clamp(drawX + drawW * 0.24f - state.vx * 0.010f, drawX + 1f, drawX + drawW - hlW - 1f);
        float hlY = clamp(drawY + drawH * 0.16f - state.vy * 0.006f, drawY + 0.5f, drawY + drawH - hlH - 0.5f);
        fill(glass, hlX, hlY, hlW, hlH, hlH / 2f, argb(0.80f * hover * alpha, 0x00ffffff));
    }

    private static void ripples(GlassRenderer glass, State state, int x, int y, float bx, float by, float bw, float bh,
                                long now, float alpha, int goldLight, int gold) {
        for (int i = 0; i < RIPPLES; i++) {
            // A zero birth time marks an empty slot, and expired slots are reset to zero here.
            if (state.rippleBorn[i] == 0) {
                continue;
            }
            double age = (now - state.rippleBorn[i]) / 1e9;
            if (age > RIPPLE_LIFE) {
                state.rippleBorn[i] = 0;
                continue;
            }
            float p = (float) (age / RIPPLE_LIFE);
            // Three layers trail each other by 0.16 of the lifetime. With ease-out quadratic
            // growth the height runs from 20% to 105% of the pill (capped at bh - 1) and the width
            // from 1.15 to 3.95 times the height; at p = 0.5 layer 0 has ease 0.75 and h =
            // 0.8375bh.
            for (int layer = 0; layer < 3; layer++) {
                float lp = p - layer * 0.16f;
                if (lp <= 0f) {
                    continue;
                }
                float ease = 1f - (1f - Math.min(1f, lp)) * (1f - Math.min(1f, lp));
                float h = Math.min(bh - 1f, bh * (0.20f + 0.85f * ease));
                float w = Math.min(bw - 1f, h * (1.15f + 2.8f * ease));
                float cx = clamp(x + state.rippleX[i], bx + w / 2f + 0.5f, bx + bw - w / 2f - 0.5f);
                float cy = clamp(y + state.rippleY[i], by + h / 2f + 0.5f, by + bh - h / 2f - 0.5f);
                float a = (1f - Math.min(1f, lp)) * (1f - layer * 0.28f) * alpha;
                if (a <= 0.01f) {
                    continue;
                }
                float thick = 2.6f * (1f - ease * 0.6f) + 0.6f;
                // A refracting ring is used when the renderer has lens capacity, otherwise a plain
                // gold outline.
                if (glass.hasLensRoom(1)) {
                    glass.lensRing(cx - w / 2f, cy - h / 2f, w, h, h / 2f, Math.min(1f, a * 0.9f + 0.25f), 0.75f, thick);
                } else {
                    ring(glass, cx - w / 2f, cy - h / 2f, w, h, h / 2f, thick, argb(0.30f * a, goldLight));
                }
                if (layer == 0) {
                    fill(glass, cx - w / 2f, cy - h / 2f, w, h, h / 2f, argb(0.05f * a, gold));
                }
            }
        }
    }

    private static void ripple(State state, float x, float y, long now) {
        // Ring buffer: a fifth ripple overwrites the oldest slot.
        int i = state.nextRipple;
        state.nextRipple = (i + 1) % RIPPLES;
        state.rippleX[i] = x;
        state.rippleY[i] = y;
        state.rippleBorn[i] = now;
    }

    private static void splash(GlassRenderer glass, float x, float y, float w, float h, float p, float alpha, int gold, int goldLight) {
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        float ease = 1f - (1f - p) * (1f - p);
        float fade = (1f - p) * alpha;
        // The ring grows 14% wider and 90% taller as it fades out.
        float rw = w * (1f + ease * 0.14f);
        float rh = h * (1f + ease * 0.90f);
        ring(glass, cx - rw / 2f, cy - rh / 2f, rw, rh, rh / 2f, 1.2f, argb(0.70f * fade, goldLight));
        for (int i = 0; i < 6; i++) {
            float fx = (i + 0.5f) / 6f;
            // Six droplets rise and fall on a sine arc, alternating peaks of 0.55h and 0.80h,
            // spreading outward and shrinking to 40% of their size.
            float rise = (float) Math.sin(p * Math.PI) * h * (0.55f + 0.25f * (i % 2));
            float spread = (fx - 0.5f) * w * 0.22f * ease;
            float dw = h * 0.22f * (1f - p * 0.6f);
            float px = x + w * fx + spread - dw / 2f;
            float py = y - rise - dw / 2f;
            fill(glass, px, py, dw, dw, dw / 2f, argb(0.55f * fade, gold));
            if (glass.hasLensRoom(1)) {
                glass.lens(px, py, dw, dw, dw / 2f, fade, 0.7f);
            }
        }
    }

    private static float clamp(float v, float lo, float hi) {
        // An inverted range returns its midpoint, so a shape larger than its space is centred
        // rather than pushed to one edge.
        return hi < lo ? (lo + hi) / 2f : Math.max(lo, Math.min(hi, v));
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 and scaled into the top byte, so 0.5 becomes 128; rgb is
        // expected to have a zero top byte.
        return Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24 | rgb;
    }

    private static void fill(GlassRenderer glass, float x, float y, float w, float h, float radius, int color) {
        // fill passes zero thickness, while ring passes its outline thickness to the same rect
        // call.
        glass.rect(x, y, w, h, radius, color, 0f, 0f, null);
    }

    private static void ring(GlassRenderer glass, float x, float y, float w, float h, float radius, float thickness, int color) {
        glass.rect(x, y, w, h, radius, color, thickness, 0f, null);
    }
}
