/*
 * Paints the title-menu background. While the title scene is available, it only passes that scene
 * a request. Otherwise it draws a procedural fallback: a sky gradient, fixed twinkling stars, a
 * horizon glow, a bobbing logo, edge vignettes and a cursor sparkle trail. Sparks live in static
 * parallel arrays used as a 64-slot ring. pointer writes new sparks from cursor motion, and the
 * sparkle pass ages, draws and frees them each frame, so no trail appears unless pointer is fed
 * positions.
 */
package nz.telnevio.client.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.title.TitleScene;

/**
 * The menu's title scene: the {@link TitleScene} when it is available, otherwise a Temple-themed fallback behind the panels:
 * the logo over a starfield and horizon, with a cursor-sparkle trail.
 */
public final class MenuScene {
    private MenuScene() {}

    // --- sparkle trail ----------------------------------------------------------------------------------

    /** Pre-allocated sparkle ring, so the per-frame loop allocates nothing. */
    private static final int SPARKS = 64;
    /**
     * Parallel arrays indexed by slot, holding each spark's start position and its initial
     * velocity in pixels per second.
     */
    private static final float[] SPARK_X = new float[SPARKS];
    private static final float[] SPARK_Y = new float[SPARKS];
    private static final float[] SPARK_VX = new float[SPARKS];
    private static final float[] SPARK_VY = new float[SPARKS];
    private static final long[] SPARK_BORN = new long[SPARKS]; // 0 = dead slot
    private static final float[] SPARK_SEED = new float[SPARKS]; // per-spark personality: color/lifespan/size/twinkle phase
    /**
     * The next slot to write. It wraps around, so once all 64 slots are live the oldest spark is
     * overwritten.
     */
    private static int nextSpark;

    private static float lastMouseX = -1f;
    private static float lastMouseY = -1f;
    /**
     * Set on every pointer call, not only on calls that spawn sparks; it is 0 before the first
     * call.
     */
    private static long lastSparkTime;

    /** Feeds the cursor position; spawns sparks when the cursor moves fast enough. */
    public static void pointer(float mouseX, float mouseY) {
        long now = System.nanoTime();
        // Seconds since the previous call, capped at 0.1 and 0 on the first call. It only gates
        // spawning.
        float dt = lastSparkTime == 0L ? 0f : Math.min(0.1f, (now - lastSparkTime) / 1_000_000_000f);
        lastSparkTime = now;
        if (lastMouseX < 0f) { // untrusted until a real movement pair exists
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return;
        }
        float speed = (float) Math.hypot(mouseX - lastMouseX, mouseY - lastMouseY);
        float moveX = mouseX - lastMouseX;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (speed < 1.5f || dt <= 0f) return;

        // 1–3 new sparks per flick, scaled by speed; the flick's horizontal motion feeds their velocity.
        int burst = (int) Math.min(3f, 1f + speed / 18f);
        for (int i = 0; i < burst; i++) {
            int slot = nextSpark;
            nextSpark = (nextSpark + 1) % SPARKS;
            float jitter = (float) (Math.random() - 0.5);
            SPARK_X[slot] = mouseX + jitter * 6f;
            SPARK_Y[slot] = mouseY + (float) (Math.random() - 0.5) * 6f;
            // Sparks are thrown against the cursor's horizontal step at twice its size, plus up to
            // ±13 at random. The vertical throw is biased 14 upward, since screen y grows
            // downward.
            SPARK_VX[slot] = (float) (Math.random() - 0.5) * 26f - moveX * 2f;
            SPARK_VY[slot] = (float) (Math.random() - 0.5) * 26f - 14f;
            SPARK_BORN[slot] = now;
            SPARK_SEED[slot] = (float) Math.random();
        }
    }

    private static void sparkles(GuiGraphicsExtractor graphics, double seconds) {
        long now = System.nanoTime();
        for (int slot = 0; slot < SPARKS; slot++) {
            if (SPARK_BORN[slot] == 0L) continue;
            double age = (now - SPARK_BORN[slot]) / 1_000_000_000.0;
            double life = 0.9 + SPARK_SEED[slot] * 0.8; // each spark's own lifespan (0.9–1.7s)
            if (age > life) {
                SPARK_BORN[slot] = 0L;
                continue;
            }
            float p = (float) (age / life);
            // Position under gravity, with mild drag on the throw.
            float x = SPARK_X[slot] + SPARK_VX[slot] * (float) age * (1f - p * 0.55f);
            float y = SPARK_Y[slot] + SPARK_VY[slot] * (float) age * (1f - p * 0.55f) + 26f * (float) (age * age);
            // Fade out over the lifespan while twinkling.
            float alpha = (1f - p) * (1f - p) * (float) (0.55 + 0.45 * Math.sin(seconds * 14.0 + SPARK_SEED[slot] * 12f));
            // Seeds above 0.75 are white instead of gold. Seeds above 0.9 are drawn 2 pixels wide,
            // and seeds above 0.82 with alpha over 90 also get glow arms at a third of that alpha.
            int rgb = SPARK_SEED[slot] > 0.75f ? 0xFFFFFF : 0xFFE3A1;
            int a = Math.max(0, Math.min(255, Math.round(alpha * 235f)));
            if (a < 6) continue;
            int px = Math.round(x), py = Math.round(y);
            int s = SPARK_SEED[slot] > 0.9f ? 2 : 1;
            graphics.fill(px, py, px + s, py + s, (a << 24) | rgb);
            // Occasional soft glow arms.
            if (SPARK_SEED[slot] > 0.82f && a > 90) {
                int glow = (a / 3 << 24) | rgb;
                graphics.fill(px - 2, py, px + s + 2, py + 1, glow);
                graphics.fill(px, py - 2, px + 1, py + s + 2, glow);
            }
        }
    }

    // --- scene ------------------------------------------------------------------------------------------

    /** Draws the scene: the {@link TitleScene} when it is available, otherwise the procedural fallback. */
    public static void draw(GuiGraphicsExtractor graphics, String ignored, int width, int height) {
        // Time wraps every 600 seconds, so every animation phase restarts once per ten minutes.
        double seconds = (System.nanoTime() % (600L * 1_000_000_000L)) / 1_000_000_000.0;
        boolean quality = MenuModule.sceneHighQuality();
        TitleScene scene = TitleScene.get();
        // In this branch graphics is unused, and the fallback and sparkle trail are skipped for
        // the frame.
        if (scene.available()) {
            scene.request(0.5f, 1.0f, 0.18f, quality);
            return;
        }
        // The background is drawn first, the vignette over it, and the sparks last so they stay
        // undimmed.
        temple(graphics, seconds, width, height);
        vignette(graphics, width, height);
        sparkles(graphics, seconds);
    }

    // --- temple fallback ----------------------------------------------------------------------------------

    private static void temple(GuiGraphicsExtractor graphics, double seconds, int width, int height) {
        graphics.fillGradient(0, 0, width, height, 0xFF06070E, 0xFF120C06);
        stars(graphics, seconds, width, height, 220, 1f);
        // The horizon sits at 72% of the height. One glow brightens below it toward the bottom
        // edge, and a band a sixth of the height fades in just above it.
        int horizon = (int) (height * 0.72);
        graphics.fillGradient(0, horizon, width, height, 0x00E9B949, 0x3AE9B949);
        graphics.fillGradient(0, horizon - height / 6, width, horizon, 0x00E9B949, 0x1AE9B949);
        // The logo is 42% of the smaller side and bobs by ±2% of that size, with a period of about
        // 18 seconds (2π/0.35).
        float logoSize = Math.min(width, height) * 0.42f;
        float breathe = (float) Math.sin(seconds * 0.35) * logoSize * 0.02f;
        LogoMark.draw(graphics, width * 0.62f, height * 0.30f + breathe, logoSize, 0x2CFFFFFF);
    }

    private static void stars(GuiGraphicsExtractor graphics, double seconds, int width, int height, int count, float strength) {
        for (int i = 0; i < count; i++) {
            // Positions come from hashes of the index, so the 220 stars stay fixed from frame to
            // frame.
            int sx = (int) (hash(i * 7 + 1) * width);
            int sy = (int) (hash(i * 11 + 3) * height);
            // Alpha swings between −15 and 150 at 0.6–2.2 radians per second per star. The clamp
            // below turns the negative part into invisibility.
            int twinkle = (int) ((0.45 + 0.55 * Math.sin(seconds * (0.6 + hash(i * 3) * 1.6) + i)) * 150 * strength);
            int size = hash(i * 17) > 0.93 ? 2 : 1;
            graphics.fill(sx, sy, sx + size, sy + size, Math.max(0, twinkle) << 24 | 0xFFFFFF);
        }
    }

    private static void vignette(GuiGraphicsExtractor graphics, int width, int height) {
        int band = Math.max(24, height / 6);
        graphics.fillGradient(0, 0, width, band, 0x66000000, 0);
        graphics.fillGradient(0, height - band, width, height, 0, 0x77000000);
    }

    private static double hash(int n) {
        // Takes the fractional part of a large scaled sine, giving a repeatable value in [0, 1)
        // for each integer.
        double v = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return v - Math.floor(v);
    }
}
