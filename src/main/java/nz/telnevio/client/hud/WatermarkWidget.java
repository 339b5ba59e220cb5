/*
 * Draws the HUD watermark and reports where it ends so the next left-side widget can stack below
 * it. Each draw first stores the context's scale, then calls watermark, which rebuilds the cached
 * readouts when they are stale. It then measures the total width, asks the context where to place
 * a box of that size and paints either the glass or the dark variant. The returned bottom edge
 * plus a scaled 6-pixel gap goes to leftY.
 */
package nz.telnevio.client.hud;

import java.time.LocalTime;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.LogoMark;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/**
 * HUD watermark: the logo, the Temple brand and the live readouts (player, FPS when enabled,
 * ping, time) beside it. A glass pill normally, a dark panel in the dark style.
 */
final class WatermarkWidget implements HudWidget {
    /**
     * Default inset of the glass pill from the screen corner before scaling; the dark panel uses 7
     * instead.
     */
    private static final float EDGE = 10.0F;
    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;
    /**
     * Set at the start of every draw from context.k(); every size in watermark is multiplied by
     * it, so watermark must not run before draw has set it.
     */
    private float scale = 1.0F;

    /**
     * Cached readout strings, shared between frames; null until the first draw, which forces the
     * first build.
     */
    private String[] watermarkInfo;
    /**
     * System.nanoTime() of the last rebuild, compared against the 250 ms window.
     */
    private long watermarkAt;

    WatermarkWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    @Override public String id() { return "watermark"; }

    @Override public String title() { return "Watermark"; }

    /**
     * Visibility depends only on the watermark setting; the passed context is not consulted.
     */
    @Override public boolean wanted(HudContext context) { return settings.watermark.get(); }

    @Override public void draw(HudContext context) {
        scale = context.k();
        // With scale 1, a pill placed at y 10 with height 18 returns 28, so leftY receives 34.
        context.leftY(watermark(context.g(), context.mc(), context.dark(),
                context.gw(), context.gh()) + 6.0F * scale);
    }


    /** A brand mark, the Temple wordmark and the live readouts; returns the bottom edge. */
    private float watermark(GuiGraphicsExtractor g,
                            Minecraft mc, boolean dark, int baseGw, int baseGh) {
        long now = System.nanoTime();
        // The readouts are rebuilt at most every 250 ms.
        if (watermarkInfo == null || now - watermarkAt > 250_000_000L) {
            // The time is stamped before building, so the next rebuild is due 250 ms after this
            // one starts.
            watermarkAt = now;
            // Stays 0 with no connection or no player entry, so the readout then shows "0 ms".
            int latency = 0;
            if (mc.getConnection() != null) {
                PlayerInfo info =
                        mc.getConnection().getPlayerInfo(mc.player.getUUID());
                if (info != null) {
                    latency = info.getLatency();
                }
            }
            LocalTime clock = LocalTime.now();
            // A disabled FPS setting yields null, which the filter drops, leaving three or four
            // parts. The clock is zero-padded, so 9:05 becomes "09:05".
            watermarkInfo = Stream.of(
                    StreamerMode.myName(
                            mc.player.getName().getString()),
                    settings.fps.get() ? mc.getFps() + " fps" : null,
                    latency + " ms",
                    String.format(Locale.ROOT, "%02d:%02d",
                            clock.getHour(), clock.getMinute()))
                    .filter(Objects::nonNull)
                    .toArray(String[]::new);
        }
        String[] info = watermarkInfo;

        if (!dark) {
            // Glass mark: a rounded pill with the logo, the brand and the readouts.
            float size = 10.0F * scale;
            float height = 18.0F * scale;
            String brand = "Temple", suffix = ".nz";
            // The width must match the drawing below. 23 covers the 9 + 13 before the brand plus
            // 1, and each part adds 12, matching the 6 + 6 spacing around its divider. A trailing
            // 8 closes the pill.
            float width = 23.0F * scale
                    + ui.textWidth(brand, Fonts.SEMIBOLD, size)
                    + ui.textWidth(suffix, Fonts.SEMIBOLD, size);
            for (String part : info) {
                width += 12.0F * scale + ui.textWidth(part, Fonts.MEDIUM, size);
            }
            width += 8.0F * scale;
            // The returned array holds the x and y to draw at; the default position is the scaled
            // EDGE inset.
            float[] at = ctx.place(
                    "watermark", EDGE * scale, EDGE * scale, width, height, baseGw, baseGh);
            float x = at[0];
            float y = at[1];
            // A radius of half the height makes both ends fully round.
            ctx.glassPanel(x, y, width, height, height / 2.0F);

            float markX = x + 9.0F * scale;
            float centerY = y + height / 2.0F;
            float logoSize = 11.0F * scale;
            // The logo size is converted as mapY(logoSize) - mapY(0), a mapped length rather than
            // a position.
            LogoMark.draw(g, ui.mapX(markX - 0.5F * scale),
                    ui.mapY(centerY - logoSize / 2.0F),
                    ui.mapY(logoSize) - ui.mapY(0.0F), 0xFFE9B949);

            float x2 = markX + 13.0F * scale;
            ui.textMiddle(brand, x2, centerY, size, 0xFFFFFFFF, Fonts.SEMIBOLD);
            x2 += ui.textWidth(brand, Fonts.SEMIBOLD, size);
            ui.textMiddle(suffix, x2, centerY, size, 0xFFE9B949, Fonts.SEMIBOLD);
            x2 += ui.textWidth(suffix, Fonts.SEMIBOLD, size);
            for (String part : info) {
                x2 += 6.0F * scale;
                // The divider width never drops below 0.6; at scale 0.5, 0.45 is raised to 0.6.
                ui.fill(x2, centerY - 5.0F * scale, Math.max(0.6F, 0.9F * scale),
                        10.0F * scale, 0.45F * scale, 0x2BFFFFFF); // hairline divider
                x2 += 6.0F * scale;
                ui.textMiddle(part, x2, centerY, size, 0xDDFFFFFF, Fonts.MEDIUM);
                x2 += ui.textWidth(part, Fonts.MEDIUM, size);
            }
            return y + height;
        }

        // Dark mark: a panel with a gradient hairline and a "T" badge in the theme colour.
        float size = 10.0F * scale;
        float height = 19.0F * scale;
        String brand = "Temple", suffix = ".nz";
        // The left padding of 9, the 10-wide badge and a 6 gap add up to the 25 that the drawing
        // below advances before the brand. Each part adds 13, matching the 6 + 7 spacing around
        // its divider.
        float width = 9.0F * scale + 10.0F * scale + 6.0F * scale
                + (ui.textWidth(brand, Fonts.SEMIBOLD, size)
                + ui.textWidth(suffix, Fonts.SEMIBOLD, size));
        for (String part : info) {
            width += 13.0F * scale + ui.textWidth(part, Fonts.MEDIUM, size);
        }
        width += 9.0F * scale;
        float[] at = ctx.place("watermark", 7.0F * scale, 7.0F * scale, width, height, baseGw,
                baseGh);
        float x = at[0];
        float y = at[1];
        ctx.panel(x, y, width, height, 5.0F * scale, scale);
        ctx.gradientLine(scale, g, x + 4.0F * scale, y, width - 8.0F * scale, 1.2F * scale, 0.0);

        float x2 = x + 9.0F * scale;
        // The badge is a 10 by 10 rounded square, vertically centred on the panel.
        ui.fill(x2, y + height / 2.0F - 5.0F * scale, 10.0F * scale, 10.0F * scale, 3.0F * scale,
                Theme.color(0.0));
        // The "T" is shifted 2.3 right so it sits inside the badge.
        ui.textMiddle("T", x2 + 2.3F * scale, y + height / 2.0F, 8.5F * scale, 0xFF0B0D12,
                Fonts.SEMIBOLD);
        x2 += 16.0F * scale;
        ui.textMiddle(brand, x2, y + height / 2.0F, size, 0xFFFFFFFF, Fonts.SEMIBOLD);
        x2 += ui.textWidth(brand, Fonts.SEMIBOLD, size);
        ui.textMiddle(suffix, x2, y + height / 2.0F, size, Theme.color(0.2), Fonts.SEMIBOLD);
        x2 += ui.textWidth(suffix, Fonts.SEMIBOLD, size);
        for (String part : info) {
            x2 += 6.0F * scale;
            // The divider runs from 5 below the top to 5 above the bottom and is at least 1 wide.
            Draw2D.rect(g, x2, y + 5.0F * scale, x2 + Math.max(1.0F, 0.8F * scale),
                    y + height - 5.0F * scale, 0x33FFFFFF);
            x2 += 7.0F * scale;
            ui.textMiddle(part, x2, y + height / 2.0F, size, 0xDDFFFFFF, Fonts.MEDIUM);
            x2 += ui.textWidth(part, Fonts.MEDIUM, size);
        }
        return y + height;
    }

}
