package nz.telnevio.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.TempleNzClient;

/**
 * The shared control kit for editors, drawn in the same glass style as the panels: sliders, checkboxes,
 * text fields, tabs and selection highlights. Every call is best-effort - when the glass renderer can't take
 * the control this frame, it returns {@code false} having drawn nothing, so the caller falls back to its own
 * flat treatment.
 */
public final class GlassWidgets {
    private GlassWidgets() {
    }

    /** The shared glass renderer if this control can go on it this frame (glass available, not clipped, room left). */
    private static GlassRenderer glass(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height, final int reserve) {
        // A control goes on glass only if its top-left and bottom-right pixels both lie inside the
        // current scissor, it is at least 6 by 6, and the renderer has room for it. Anything else
        // returns null and the caller draws flat.
        final GlassRenderer renderer = TempleNzClient.glass();
        if (renderer == null || !renderer.available() || width < 6 || height < 6
                || !graphics.containsPointInScissor(x, y)
                || !graphics.containsPointInScissor(x + width - 1, y + height - 1)
                || !renderer.hasRoom(1, reserve)) {
            return null;
        }
        // The layer is placed only once the control is accepted, so a refused control leaves the
        // graphics untouched.
        renderer.placeLayer(graphics);
        return renderer;
    }

    /**
     * Paints a slider track at {@code x,y,width,height} filled to {@code value}, with the draggable knob, so it
     * reads as glowing progress. Draws the caption centred.
     */
    public static boolean slider(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height, final double value, final float hover, final float press, final boolean active,
            final float open, final Component label) {
        final GlassRenderer renderer = glass(graphics, x, y, width, height, 16);
        if (renderer == null) {
            return false;
        }
        final int gold = 0xE9B949, goldLight = 0xFFE3A1;
        final float radius = height / 2.0F;
        // An inactive slider draws every layer at half strength.
        final float k = active ? open : open * 0.5F;
        // the track: a dark glass capsule with a faint upper band
        renderer.glass(x, y, width, height, radius, open);
        renderer.rect(x, y, width, height, radius, argb(0.26F * k, 0x06070B), 0, 0, null);
        renderer.rect(x + 1, y + 1, width - 2, height / 2.0F, radius, argb(0.05F * k, 0x000000), 0, 0, null);
        // the filled portion to the value, brightening toward the knob
        final float fill = (float) Math.max(0.0, Math.min(1.0, value)) * (width - 4);
        // A fill of one pixel or less is too thin to draw, so the whole filled portion is skipped.
        if (fill > 1.0F) {
            final float fillRadius = Math.max(1.0F, radius - 2.0F);
            renderer.rect(x + 2, y + 2, fill, height - 4, fillRadius, argb(0.30F * k, gold), 0, 0, null);
            renderer.rect(x + 2, y + 2, fill, (height - 4) * 0.45F, fillRadius, argb(0.16F * k, goldLight), 0, 0, null);
            // The bright head is at most half the height, ending at the fill's end. With height 20
            // and fill 30, the head is 10 wide and starts 20 pixels into the fill.
            final float head = Math.min(fill, height * 0.5F);
            renderer.rect(x + 2 + fill - head, y + 1.5F, head, height - 3, Math.max(1.0F, radius - 1.5F),
                    argb(0.18F * k, goldLight), 0, 0, null);
        }
        // the track's rim, then the knob riding the value - a glass bead with a bright rim
        renderer.rect(x, y, width, height, radius, argb((0.16F + 0.18F * hover + 0.22F * press) * k, goldLight), 1, 0, null);
        // The knob is a little under the track height at rest and grows with hover and press. With
        // height 20 and full press it is 20 × 1.38 = 27.6.
        final float knob = height * (0.96F + 0.10F * hover + 0.42F * press);
        final float travel = knob * 0.12F;
        // The knob centres on the fill's end but may overhang each end of the track by at most 12%
        // of its own size. With a knob of 19.2, that is about 2.3 pixels.
        final float knobX = Math.max(x - travel, Math.min(x + width - knob + travel, x + 2 + fill - knob / 2.0F));
        // Centred vertically, so a knob taller than the track overhangs above and below equally.
        final float knobY = y + (height - knob) / 2;
        renderer.rect(knobX + 0.5F, knobY + 1.4F, knob, knob, knob / 2.0F, argb(0.20F * k, 0x000000), 0, 0, null);
        renderer.rect(knobX, knobY, knob, knob, knob / 2.0F, argb(0.22F * k, gold), 0, 0, null);
        // The lens is optional; without lens room the knob is still drawn, just without it.
        if (renderer.hasLensRoom(1)) {
            renderer.lens(knobX, knobY, knob, knob, knob / 2.0F, k, 0.25F + 0.10F * hover + 0.65F * press);
        }
        renderer.rect(knobX, knobY, knob, knob, knob / 2.0F,
                argb((0.42F + 0.18F * hover + 0.30F * press) * k, goldLight), 1, 0, null);
        renderer.rect(knobX + knob * 0.20F, knobY + knob * 0.14F, knob * 0.36F, knob * 0.26F,
                knob * 0.13F, argb(0.62F * k, 0xFFFFFF), 0, 0, null);
        renderer.rect(knobX + knob * 0.28F, knobY + knob * 0.68F, knob * 0.44F, knob * 0.16F,
                knob * 0.08F, argb(0.22F * k, goldLight), 0, 0, null);
        // Centres an 8-pixel-high text line. Integer division drops the half pixel on odd heights.
        label(graphics, label, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
        return true;
    }

    /**
     * Paints a checkbox glyph at {@code x,y} (size {@code s}) as rounded gold-tinted glass with a bright rim,
     * filling in with a tick when {@code checked}. Draws an optional caption beside.
     */
    public static boolean checkbox(final GuiGraphicsExtractor graphics, final int x, final int y, final int s,
            final boolean checked, final boolean hover, final float open, final Component label) {
        final GlassRenderer renderer = glass(graphics, x, y, s, s, 10);
        if (renderer == null) {
            return false;
        }
        final int gold = 0xE9B949, goldLight = 0xFFE3A1;
        final float radius = s * 0.28F;
        renderer.glass(x, y, s, s, radius, open);
        // Unchecked boxes keep a faint tint (0.06) so the empty box still reads as gold.
        renderer.rect(x, y, s, s, radius, argb((checked ? 0.30F : 0.06F) * open, gold), 0, 0, null);
        renderer.rect(x, y, s, s, radius, argb((0.20F + (hover ? 0.35F : 0.0F)) * open, goldLight), 1, 0, null);
        if (checked) {
            if (renderer.hasLensRoom(1)) {
                renderer.lens(x + 1, y + 1, s - 2, s - 2, radius, open, 0.7F);
            }
            // The tick is two rounded bars of thickness t, 16% of the box. A 16-pixel box gives t
            // = 2.56.
            final float t = s * 0.16F;
            renderer.rect(x + s * 0.22F, y + s * 0.48F, s * 0.28F, t, t / 2.0F, argb(0.95F * open, 0xFFFFFF), 0, 0, null);
            renderer.rect(x + s * 0.40F, y + s * 0.30F, t, s * 0.38F, t / 2.0F, argb(0.95F * open, 0xFFFFFF), 0, 0, null);
        }
        if (label != null) {
            // The caption sits 6 pixels right of the box, centred for an 8-pixel line; -1 is
            // opaque white.
            graphics.text(Minecraft.getInstance().font, Fonts.widget(label, false), x + s + 6, y + (s - 8) / 2,
                    -1, true);
        }
        return true;
    }

    /** Paints a dark text-entry field's glass frame, brightening its rim when focused. The caller draws the text. */
    public static boolean textField(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height, final boolean focused, final boolean valid, final float open) {
        final GlassRenderer renderer = glass(graphics, x, y, width, height, 6);
        if (renderer == null) {
            return false;
        }
        final int gold = 0xE9B949, goldLight = 0xFFE3A1;
        // Corners are capped at 6, so tall fields stay boxes rather than capsules.
        final float radius = Math.min(height / 2.0F, 6.0F);
        // An invalid entry dims the whole frame to 60%.
        final float k = valid ? open : open * 0.6F;
        renderer.glass(x, y, width, height, radius, open);
        renderer.rect(x, y, width, height, radius, argb(0.34F * k, 0x05060A), 0, 0, null);
        renderer.rect(x + 1, y + 1, width - 2, height / 2.0F, radius, argb(0.05F * k, goldLight), 0, 0, null);
        // Focused fields get a strong pale rim; unfocused ones a faint gold rim.
        renderer.rect(x, y, width, height, radius, argb((focused ? 0.75F : 0.22F) * k, focused ? goldLight : gold), 1, 0, null);
        return true;
    }

    /** Paints the soft dark floor behind a scrolling list, hairlined top and bottom. */
    public static void listBackground(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1,
            final int y1) {
        // Always drawn flat, never on glass, so there is no result to fall back on.
        graphics.fillGradient(x0, y0, x1, y1, 0xC2100D08, 0xD8070609);
        graphics.fill(x0, y0, x1, y0 + 1, 0x50E9B949);
        graphics.fill(x0, y1 - 1, x1, y1, 0x30000000);
    }

    /**
     * Paints one tab at {@code x,y,width,height} as glass: a faint rounded capsule with a rim, brightened by
     * {@code hover} and {@code selected}, with a lens and an underline while {@code hover} is up. The label is
     * drawn by the caller.
     */
    public static boolean tab(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height, final float hover, final float selected, final float open) {
        final GlassRenderer renderer = glass(graphics, x, y, width, height, 8);
        if (renderer == null) {
            return false;
        }
        final int gold = 0xE9B949, goldLight = 0xFFE3A1;
        final float radius = Math.min(height / 2.0F, 9.0F);
        renderer.glass(x, y, width, height, radius, open);
        renderer.rect(x, y, width, height, radius,
                argb((0.04F + 0.20F * hover + 0.07F * selected) * open, gold), 0, 0, null);
        renderer.rect(x, y, width, height, radius,
                argb((0.12F + 0.45F * hover + 0.20F * selected) * open, goldLight), 1, 0, null);
        // Lens and underline appear only above a hover of 0.02, so a fully faded hover draws
        // neither.
        if (hover > 0.02F) {
            if (renderer.hasLensRoom(1)) {
                renderer.lens(x + 1, y + 1, width - 2, height - 2, radius, hover * open, 0.5F * hover);
            }
            // The underline grows from 35% to 80% of the tab width as hover goes from 0 to 1.
            final float under = width * (0.35F + 0.45F * hover);
            renderer.rect(x + (width - under) / 2.0F, y + height - 2.5F, under, 1.6F, 0.8F,
                    argb(0.9F * hover * open, goldLight), 0, 0, null);
        }
        return true;
    }

    /** Paints a selection highlight at {@code x,y,width,height} as glass. */
    public static boolean selection(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height, final float open) {
        final GlassRenderer renderer = glass(graphics, x, y, width, height, 6);
        if (renderer == null) {
            return false;
        }
        final int gold = 0xE9B949, goldLight = 0xFFE3A1;
        final float radius = Math.min(height / 2.0F, 8.0F);
        renderer.glass(x, y, width, height, radius, open);
        renderer.rect(x, y, width, height, radius, argb(0.16F * open, gold), 0, 0, null);
        renderer.rect(x, y, width, height, radius, argb(0.45F * open, goldLight), 1, 0, null);
        if (renderer.hasLensRoom(1)) {
            renderer.lens(x, y, width, height, radius, open * 0.8F, 0.45F);
        }
        return true;
    }

    private static void label(final GuiGraphicsExtractor graphics, final Component label, final int cx, final int y,
            final int colour) {
        if (label == null) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final Component styled = Fonts.widget(label, false);
        // Centred on cx using the styled text's width.
        graphics.text(mc.font, styled, cx - mc.font.width(styled) / 2, y, colour, true);
    }

    /**
     * Alpha is clamped to 0..1 and rounded, so 0.5 gives 0x80. The rgb must carry no alpha bits,
     * since they are OR-ed in.
     */
    private static int argb(final float alpha, final int rgb) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24 | rgb;
    }
}
