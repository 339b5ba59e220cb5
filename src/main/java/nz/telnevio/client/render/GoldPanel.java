package nz.telnevio.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.TempleNzClient;

/**
 * Dark gold-tinted glass panels for the shared UI. They go on the glass overlay when it has room this frame,
 * otherwise they are drawn as flat fills.
 */
public final class GoldPanel {
    private GoldPanel() {
    }

    /** Draws the panel glass at alpha {@code open}, over whatever is currently under it on the frame. */
    public static void draw(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1, final int y1,
            final float open) {
        final int w = x1 - x0, h = y1 - y0;
        // Panels 2 pixels or less across, including inverted ones, draw nothing.
        if (w <= 2 || h <= 2) {
            return;
        }
        final float a = Math.max(0.0F, Math.min(1.0F, open));
        final int amber = 0xE9B949, gold = 0xFFE3A1;
        final GlassRenderer renderer = TempleNzClient.glass();
        if (renderer != null && renderer.available() && renderer.hasOverlayRoom(1, 6)) {
            // Corners are capped at 9 and at half the shorter side, so a 100×12 panel gets 6.
            final float radius = Math.min(9.0F, Math.min(w, h) / 2.0F);
            renderer.overlayGlass(x0, y0, w, h, radius, a);
            // Tints the dark base 16% toward amber, giving 0x403012.
            renderer.overlayRect(x0, y0, w, h, radius, argb(0.6F * a, mix(0x201608, amber, 0.16F)), 0, 0);
            renderer.placeOverlayLayer(graphics, x0, y0, x1, y1);
        } else {
            fallback(graphics, x0, y0, x1, y1, a, amber, gold);
        }
    }

    /** Draws a dark smoky panel with corners rounded to at most {@code corner}, at alpha {@code open}. */
    public static void smoke(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1,
            final int y1, final float corner, final float open) {
        final int w = x1 - x0, h = y1 - y0;
        if (w <= 2 || h <= 2) {
            return;
        }
        final float k = Math.max(0.0F, Math.min(1.0F, open));
        final GlassRenderer renderer = TempleNzClient.glass();
        final float radius = Math.min(corner, Math.min(w, h) / 2.0F);
        if (renderer != null && renderer.available() && renderer.hasOverlayRoom(1, 6)) {
            renderer.overlayGlass(x0, y0, w, h, radius, k);
            renderer.overlayRect(x0, y0, w, h, radius, argb(0.66F * k, 0x0E1014), 0, 0);
            renderer.placeOverlayLayer(graphics, x0, y0, x1, y1);
        } else {
            // flat fallback: the same rounded shape as a solid dark fill
            Draw2D.pixelRound(graphics, x0, y0, x1, y1, radius * Minecraft.getInstance().getWindow().getGuiScale(),
                    argb(0.9F * k, 0x15171C));
        }
    }

    private static void fallback(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1,
            final int y1, final float a, final int amber, final int gold) {
        // flat fills: a dark base, a gradient inside and a gold line along the top
        graphics.fill(x0, y0, x1, y1, argb(0.95F * a, 0x241A08));
        // Inset 1 pixel so the darker base shows as a border around the gradient.
        graphics.fillGradient(x0 + 1, y0 + 1, x1 - 1, y1 - 1, argb(0.85F * a, 0x4A360F), argb(0.9F * a, 0x140D04));
        graphics.fill(x0, y0, x1, y0 + 1, argb(0.35F * a, gold));
    }

    /**
     * Per-channel linear blend, rounded; any alpha bits in a or b are dropped.
     */
    private static int mix(final int a, final int b, final float t) {
        final int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        final int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        final int c = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return r << 16 | g << 8 | c;
    }

    private static int argb(final float alpha, final int rgb) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24 | rgb;
    }
}
