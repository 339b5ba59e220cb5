package nz.telnevio.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.SmoothGraph;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

final class SpeedGraphWidget implements HudWidget {
    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;
    private float scale = 1f;

    SpeedGraphWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    @Override
    public String id() {
        return "speedgraph";
    }

    @Override
    public String title() {
        return "Speed graph";
    }

    @Override
    public void update(HudContext ctx) {
        sampleSpeed(ctx.mc());
    }

    @Override
    public boolean wanted(HudContext ctx) {
        return settings.speedGraph.get();
    }

    @Override
    public void draw(HudContext ctx) {
        scale = ctx.k();
        speedGraph(
                ctx.g(),
                ctx.dark(),
                ctx.gw(),
                ctx.gh(),
                ctx.delta().getGameTimeDeltaPartialTick(true));
    }

    private final float[] speed = new float[600]; // blocks/s, one per tick — 30s at 20 ticks/s
    private int speedHead, speedCount, lastSpeedTick = Integer.MIN_VALUE;

    private void sampleSpeed(Minecraft mc) {
        // One sample per player tick; no player means no history.
        if (mc.player == null) {
            speedCount = 0;
            return;
        }
        int tick = mc.player.tickCount;
        // Frames that land on the same tick add no sample.
        if (tick == lastSpeedTick) return;
        // The tick counter ran backwards (e.g. a respawn) or skipped a long gap:
        // drop the history and start over.
        if (tick < lastSpeedTick || tick - lastSpeedTick > 40) speedCount = 0;
        lastSpeedTick = tick;
        double dx = mc.player.getX() - mc.player.xo;
        // Vertical movement counts only while gliding; otherwise speed is horizontal.
        double dy = mc.player.isFallFlying() ? mc.player.getY() - mc.player.yo : 0;
        double dz = mc.player.getZ() - mc.player.zo;
        // Per-tick displacement times 20 gives blocks per second. Example: dx 0.3 and dz 0.4 give
        // 0.5 blocks per tick, which is 10 b/s.
        speed[speedHead] = (float) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 20);
        // speedHead is the next slot to write; once speed.length is reached the oldest samples are
        // overwritten.
        speedHead = (speedHead + 1) % speed.length;
        speedCount = Math.min(speed.length, speedCount + 1);
    }

    /** Linear interpolation at a fractional position between 1-2-1 blurred samples
     *  (newest first), bridging the tick steps. */
    private float smoothSample(float f) {
        int i1 = (int) Math.floor(f);
        float t = f - i1;
        // Neighbours are clamped to the ends of the history, so the newest and oldest samples
        // weight themselves twice.
        float m0 = (speedSample(Math.max(0, i1 - 1)) + 2 * speedSample(i1) + speedSample(Math.min(speedCount - 1, i1 + 1))) / 4;
        int i2 = Math.min(speedCount - 1, i1 + 1);
        float m1 = (speedSample(Math.max(0, i2 - 1)) + 2 * speedSample(i2) + speedSample(Math.min(speedCount - 1, i2 + 1))) / 4;
        return m0 + (m1 - m0) * t;
    }

    private float speedSample(int newestFirst) {
        // Index 0 is the last write at speedHead - 1; floorMod wraps it into the array.
        return speed[Math.floorMod(speedHead - 1 - newestFirst, speed.length)];
    }

    private final SmoothGraph speedGraphTexture = new SmoothGraph("speed");
    private float speedScale = 4f; // seeded so the first frame doesn't bloom from 0
    private long speedScaleNanos;

    private void speedGraph(GuiGraphicsExtractor g, boolean dark, int sw, int sh, float tickProgress) {
        // graphLength is in seconds, converted to ticks and capped at the buffer size.
        int live = Math.min(speed.length,
                (int) Math.round(settings.graphLength.get() * 20));
        int visible = Math.min(speedCount, live);
        float width = 132f * scale, h = 50f * scale;
        float[] pos = ctx.place("speedgraph", 7f * scale, sh - h - 64f * scale, width, h, sw, sh);
        float r = 9f * scale;
        if (dark) ctx.panel(pos[0], pos[1], width, h, 6f * scale, scale);
        else ctx.glassPanel(pos[0], pos[1], width, h, r);

        // Reads the smoothed value one tick back, or index 0 when there is a single sample.
        float current = visible > 0 ? smoothSample(Math.min(visible - 1, 1)) : 0f;
        float peak = 0;
        for (int i = 0; i < visible; i++) peak = Math.max(peak, speedSample(i));
        int color = Theme.rgb(Theme.color(0));
        String value = HudFormat.of("%.1f", current);
        float textY = pos[1] + 10.5f * scale;
        ui.textMiddle(value, pos[0] + 9f * scale, textY, 10.5f * scale, 0xFFFFFFFF, Fonts.SEMIBOLD);
        ui.textMiddle("b/s", pos[0] + 9f * scale + ui.textWidth(value, Fonts.SEMIBOLD, 10.5f * scale) + 2.5f * scale, textY + 0.5f * scale, 7.5f * scale, 0x8CFFFFFF, Fonts.MEDIUM);
        String maxText = HudFormat.of("max %.1f", peak);
        ui.textMiddle(maxText, pos[0] + width - 9f * scale - ui.textWidth(maxText, Fonts.MEDIUM, 7.5f * scale), textY + 0.5f * scale, 7.5f * scale, 0x73FFFFFF, Fonts.MEDIUM);
        float gx = pos[0] + 7f * scale, gx2 = pos[0] + width - 7f * scale, gy = pos[1] + 21f * scale, gy2 = pos[1] + h - 6f * scale;
        // Frame-rate independent ease of the height scale toward the peak:
        // fast on the way up, slow on the way down.
        float scaleTarget = Math.max(4f, peak * 1.15f);
        long nowNanos = System.nanoTime();
        // The first frame uses dt 1, which jumps almost straight to the target. Later frames cap
        // dt at 0.1 s so a stall doesn't snap the scale.
        float dt = speedScaleNanos == 0 ? 1f : Math.min(0.1f, (nowNanos - speedScaleNanos) / 1_000_000_000f);
        speedScaleNanos = nowNanos;
        // At 60 fps (dt ≈ 0.0167) a frame closes about 21% of the gap going up and about 4% going
        // down.
        if (scaleTarget > speedScale) speedScale += (scaleTarget - speedScale) * (1 - (float) Math.exp(-14 * dt));
        else speedScale += (scaleTarget - speedScale) * (1 - (float) Math.exp(-2.5f * dt));
        // Never scale below the current peak, so the curve isn't clipped while easing.
        float maxVal = Math.max(scaleTarget / 1.15f, speedScale);
        Draw2D.rect(g, gx, gy2, gx2, gy2 + Math.max(0.5f, 0.5f * scale), 0x1FFFFFFF); // baseline
        // A curve needs two samples; the baseline is still drawn with fewer.
        if (visible < 2) return;
        // Shift by the partial tick so the curve slides every frame, not once per tick.
        float step = (gx2 - gx) / Math.max(1, live - 1);
        float shift = Math.max(0, Math.min(1, tickProgress));
        // One value per texel, about 1.5 GUI px wide.
        int texW = Math.max(2, Math.round((gx2 - gx) / 1.5f));
        float[] vals = new float[texW];
        int n = 0;
        float texX0 = gx;
        // Sampling half-span in ticks around each texel, at least 0.75.
        float pickSpan = Math.max(0.75f, (gx2 - gx) / (texW - 1f) / step * 0.75f);
        // Taps are about 0.25 ticks apart across the span, with at least 3. Example: span 0.75
        // gives 6.
        int taps = Math.max(3, (int) Math.ceil(pickSpan * 2 / 0.25f));
        for (int ti = 0; ti < texW; ti++) {
            float texX = gx + (gx2 - gx) * ti / (texW - 1f);
            // Ticks back from the newest sample at the right edge, offset by the partial tick.
            float f = (gx2 - texX) / step + shift;
            // Texels older than the oldest sample are dropped, and the curve starts at the first
            // one kept.
            if (f > visible - 1) continue;
            if (n == 0) texX0 = texX;
            // Triangle-weighted average of the samples around the texel.
            float v = 0, weightSum = 0;
            for (int t = 0; t < taps; t++) {
                // Tap centres spread evenly across -1 to 1, weighted from 1 at the centre toward
                // 0.4 at the ends.
                float o = (t + 0.5f) / taps * 2 - 1;
                float fs = Math.max(0, Math.min(visible - 1, f + o * pickSpan));
                float weight = 1f - Math.abs(o) * 0.60f;
                v += smoothSample(fs) * weight;
                weightSum += weight;
            }
            // Normalised against maxVal and clamped at 1 so the curve stays inside the graph.
            vals[n++] = Math.min(1, v / weightSum / maxVal);
        }
        speedGraphTexture.draw(g, texX0, gy - 3f * scale, gx2 - texX0 + 3f * scale, gy2 - gy + 3f * scale, vals, n, color, 1.1f * scale);
    }
}
