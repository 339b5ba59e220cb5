/*
 * Draws a HUD panel listing the player's active effects, longest remaining first, each with a
 * colour marker, its name and level, and the time left. draw stores the context scale and calls
 * potions. potions rebuilds a cached row list at most every 250ms, reusing the row objects, then
 * sizes the panel to the widest row. It gets its position from the context and draws a dark or
 * glass panel under the rows. Whether the widget is shown comes from the potions setting.
 */
package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.effect.MobEffectInstance;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Ui;

final class PotionsWidget implements HudWidget {
    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;
    private float scale = 1f;

    PotionsWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    @Override
    public String id() {
        return "potions";
    }

    @Override
    public String title() {
        return "Effects";
    }

    @Override
    public boolean wanted(HudContext ctx) {
        return settings.potions.get();
    }

    @Override
    public void draw(HudContext ctx) {
        scale = ctx.k();
        potions(ctx.g(), ctx.mc(), ctx.dark(), ctx.leftY(), ctx.gw(), ctx.gh());
    }

    private static final class PotionRow {
        String name, left;
        int color;
        boolean ending;
    }

    private final List<PotionRow> rows = new ArrayList<>();
    /**
     * Seeded one second in the past, so the first draw is already past the 250ms threshold and
     * builds the rows at once.
     */
    private long rowsAt = System.nanoTime() - 1_000_000_000L;

    private void potions(GuiGraphicsExtractor g, Minecraft mc, boolean dark, float sy, int sw, int sh) {
        // Rebuild the rows at most every 250ms instead of every frame.
        long now = System.nanoTime();
        if (now - rowsAt > 250_000_000L) {
            rowsAt = now;
            List<MobEffectInstance> es = new ArrayList<>(mc.player.getActiveEffects());
            // Reversed, so the effects with the most ticks left come first.
            es.sort(Comparator.comparingInt(MobEffectInstance::getDuration).reversed());
            while (rows.size() > es.size()) rows.remove(rows.size() - 1);
            while (rows.size() < es.size()) rows.add(new PotionRow());
            for (int i = 0; i < es.size(); i++) {
                MobEffectInstance e = es.get(i);
                PotionRow row = rows.get(i);
                row.name = e.getEffect().value().getDisplayName().getString()
                        + (e.getAmplifier() > 0 ? " " + HudParts.roman(e.getAmplifier() + 1) : "");
                if (e.isInfiniteDuration()) row.left = "∞";
                else {
                    // Durations are in ticks at 20 per second; for example, 1250 ticks gives 62 s,
                    // shown as "1:02".
                    int secs = e.getDuration() / 20;
                    row.left = String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
                }
                // The effect colour is packed RGB; OR-ing in 0xFF000000 makes it fully opaque.
                row.color = 0xFF000000 | e.getEffect().value().getColor();
                // Under 200 ticks (ten seconds) marks the row as ending, and its time is drawn in
                // red.
                row.ending = !e.isInfiniteDuration() && e.getDuration() < 200;
            }
        }
        // With no effects, nothing is placed or drawn.
        if (rows.isEmpty()) return;
        float fs = 9.5f * scale, rowH = 13f * scale;
        float width = 100f * scale;
        for (PotionRow r : rows) width = Math.max(width, ui.textWidth(r.name, Fonts.MEDIUM, fs)
                + ui.textWidth(r.left, Fonts.SEMIBOLD, fs) + 30f * scale);
        float height = rows.size() * rowH + 8f * scale;
        float[] pos = ctx.place("potions", 7f * scale, sy, width, height, sw, sh);
        if (dark) ctx.panel(pos[0], pos[1], width, height, 5f * scale, scale);
        else ctx.glassPanel(pos[0], pos[1], width, height, 10f * scale);
        float y = pos[1] + 4f * scale;
        for (PotionRow r : rows) {
            float cy = y + rowH / 2f;
            Draw2D.rect(g, pos[0] + 7f * scale, cy - 3f * scale, pos[0] + 9f * scale, cy + 3f * scale, r.color);
            ui.textMiddle(r.name, pos[0] + 14f * scale, cy, fs, 0xF0FFFFFF, Fonts.MEDIUM);
            // Right-aligns the time 7 px in from the panel's right edge.
            ui.textMiddle(r.left, pos[0] + width - 7f * scale - ui.textWidth(r.left, Fonts.SEMIBOLD, fs), cy, fs,
                    r.ending ? 0xFFFF6B5A : 0xB0FFFFFF, Fonts.SEMIBOLD);
            y += rowH;
        }
    }
}
