package nz.telnevio.client.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;

import org.joml.Matrix3x2fStack;

/**
 * Immediate-mode UI drawing over {@link GlassRenderer}: logical coordinates map to GUI space
 * through a translate plus per-axis scale, with nested scissor clips, alpha fading and an
 * optional text mask.
 */
public final class Ui {

    /**
     * Fraction of the text size by which {@link #textMiddle} moves text down to center it
     * optically.
     */
    public static final float CAP_DROP = 0.23F;

    /** Flat fill used for glass panels when the glass pass can't draw them. */
    private static final int FALLBACK_GLASS = 0xb01c2026;

    /**
     * Lens patches, glass panels and shapes are drawn through this when it is available; otherwise
     * flat fills are used.
     */
    private final GlassRenderer glass;

    /** Enclosing clip rectangles (GUI space), restored by {@link #unclip()}. */
    private final ArrayDeque<float[]> clips = new ArrayDeque<>();

    /**
     * Set by begin; every draw call uses it, so begin must run before any drawing.
     */
    private GuiGraphicsExtractor g;
    private float tx;
    private float ty;
    private float sx = 1.0F;
    private float sy = 1.0F;
    private float alpha = 1.0F;
    /** Master opacity; values passed to {@link #alpha(float)} are multiplied by it. */
    private float master = 1.0F;
    /** The innermost active clip in GUI space: left, top, right, bottom. */
    private float[] clip;

    /** Rectangles in GUI space that hide masked text. */
    private final List<float[]> masks = new ArrayList<>();
    /**
     * Kept within 0..1 by setMask; it scales the alpha of masked text that isn't hidden.
     */
    private float maskFade = 1.0F;
    /** Whether text is tested against the mask. */
    private boolean masking;

    public Ui(GlassRenderer glass) {
        this.glass = glass;
    }

    /**
     * Resets transform, alpha, master and the clip stack, but leaves the mask rectangles and mask
     * fade as they were.
     */
    public void begin(GuiGraphicsExtractor g) {
        this.g = g;
        this.tx = 0;
        this.ty = 0;
        this.sx = 1;
        this.sy = 1;
        this.alpha = 1;
        this.master = 1;
        this.clip = null;
        this.clips.clear();
        this.masking = false;
    }

    /** Sets the mask rectangles and the fade applied to masked text that isn't hidden. */
    public void setMask(List<float[]> blocks, float fade) {
        this.masks.clear();
        // Stores the caller's arrays themselves, each read as left, top, right, bottom in GUI
        // space.
        this.masks.addAll(blocks);
        this.maskFade = Math.max(0, Math.min(1, fade));
    }

    public void masking(boolean on) {
        this.masking = on;
    }

    /** Whether the GUI-space rect overlaps any mask rectangle. */
    private boolean maskedOut(float x0, float y0, float x1, float y1) {
        for (float[] b : masks) {
            // Strict comparisons, so a rect that only touches a mask edge is not masked out.
            if (x0 < b[2] && b[0] < x1 && y0 < b[3] && b[1] < y1) return true;
        }
        return false;
    }

    public GuiGraphicsExtractor graphics() {
        return g;
    }

    public GlassRenderer glassRenderer() {
        return glass;
    }

    public void transform(float x, float y, float scaleX, float scaleY) {
        this.tx = x;
        this.ty = y;
        this.sx = scaleX;
        this.sy = scaleY;
    }

    public void resetTransform() {
        tx = 0;
        ty = 0;
        sx = 1;
        sy = 1;
    }

    public void alpha(float a) {
        // The value is clamped before scaling, so with master 0.5, alpha(0.8) stores 0.4.
        this.alpha = Math.max(0, Math.min(1, a)) * master;
    }

    public float alpha() {
        return alpha;
    }

    public void master(float m) {
        // Rescales the current alpha: with master 0.5 and alpha 0.4, master(1) gives alpha 0.8.
        // From a zero master the ratio is lost and alpha becomes the new master.
        float prev = master;
        master = Math.max(0, Math.min(1, m));
        // keep the current alpha's strength relative to the master
        alpha = prev > 0 ? alpha / prev * master : master;
    }

    public float mapX(float x) {
        return tx + x * sx;
    }

    public float mapY(float y) {
        return ty + y * sy;
    }

    /** Inverse of the transform (GUI space → logical space); for hit regions. */
    public float unmapX(double screenX) {
        // A zero scale gives an infinite or NaN result.
        return (float) ((screenX - tx) / sx);
    }

    public float unmapY(double screenY) {
        return (float) ((screenY - ty) / sy);
    }

    /** Intersects a scissor rect (logical space), mapped into GUI space. */
    public void clip(float x0, float y0, float x1, float y1) {
        clip(x0, y0, x1, y1, false);
    }

    /** @param snap shrink the mapped rect to whole pixels (ceil the top-left, floor the
     *         bottom-right) */
    public void clip(float x0, float y0, float x1, float y1, boolean snap) {
        float[] rect = {mapX(x0), mapY(y0), mapX(x1), mapY(y1)};
        if (snap) {
            rect[0] = (float) Math.ceil(rect[0]);
            rect[1] = (float) Math.ceil(rect[1]);
            rect[2] = (float) Math.floor(rect[2]);
            rect[3] = (float) Math.floor(rect[3]);
        }
        // Nested clips only narrow; the enclosing rect is pushed so unclip can restore it.
        if (clip != null) {
            rect[0] = Math.max(rect[0], clip[0]);
            rect[1] = Math.max(rect[1], clip[1]);
            rect[2] = Math.min(rect[2], clip[2]);
            rect[3] = Math.min(rect[3], clip[3]);
            clips.push(clip);
        }
        clip = rect;
        // Floors the top-left and ceils the bottom-right, so partly covered pixels stay visible:
        // 10.3..20.6 becomes 10..21. Each call enables a scissor, so it must be paired with
        // unclip.
        g.enableScissor((int) Math.floor(clip[0]), (int) Math.floor(clip[1]),
                (int) Math.ceil(clip[2]), (int) Math.ceil(clip[3]));
    }

    public void unclip() {
        // With no active clip this does nothing and leaves the scissor untouched.
        if (clip == null) return;
        clip = clips.isEmpty() ? null : clips.pop();
        g.disableScissor();
    }

    /** A logical radius scaled by the glass roundness. */
    public float corner(float radius) {
        return radius * glass.roundness();
    }

    /** A glass panel, or a flat translucent fill when the glass pass is unavailable or has
     *  no room. */
    public void glass(float x, float y, float w, float h, float radius) {
        float px = mapX(x);
        float py = mapY(y);
        float pw = w * sx;
        float ph = h * sy;
        if (glass.available() && glass.hasRoom(1, 0)) {
            // The radius is capped at half the shorter logical side before scaling: radius 10,
            // roundness 1, 12x8 gives 4.
            float cornerRadius = Math.min(radius * glass.roundness(), Math.min(w, h) / 2);
            glass.glass(px, py, pw, ph, cornerRadius * Math.min(sx, sy), alpha);
        } else {
            g.fill(Math.round(px), Math.round(py), Math.round(px + pw), Math.round(py + ph),
                    fade(FALLBACK_GLASS));
        }
    }

    /** A lens patch, skipped when it lies wholly outside the clip; a faint white fill when
     *  the glass pass is unavailable. */
    public void lens(float x, float y, float w, float h, float radius, float alpha, float alphaMod) {
        float px = mapX(x);
        float py = mapY(y);
        float pw = w * sx;
        float ph = h * sy;
        // Rects that only touch the clip edge are still drawn.
        if (clip != null && (px > clip[2] || py > clip[3] || px + pw < clip[0] || py + ph < clip[1])) return;
        if (glass.available()) {
            // The alpha argument multiplies the current faded alpha. The fallback fill below
            // ignores it and the radius.
            glass.lens(px, py, pw, ph, radius * Math.min(sx, sy), this.alpha * alpha, alphaMod);
        } else {
            g.fill(Math.round(px), Math.round(py), Math.round(px + pw), Math.round(py + ph),
                    fade(0x40ffffff));
        }
    }

    /** A full-screen sheet in {@code color}: drawn by the glass pass when it has room, else a
     *  flat fill. */
    public void sheet(int color) {
        int dipped = fade(color);
        // Nothing is drawn when fading leaves zero alpha.
        if (dipped >>> 24 == 0) return;
        if (glass.available() && glass.hasRoom(0, 1)) {
            glass.sheet(0, 0, g.guiWidth(), g.guiHeight(), dipped);
        } else {
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), dipped);
        }
    }

    /** A filled rounded rect. */
    public void fill(float x, float y, float w, float h, float radius, int color) {
        shape(x, y, w, h, radius, color, 0, 0);
    }

    /** A rounded outline {@code thickness} logical px wide. */
    public void ring(float x, float y, float w, float h, float radius, float thickness, int color) {
        shape(x, y, w, h, radius, color, thickness, 0);
    }

    /** A rounded rect's shadow with {@code blur} logical px of spread. */
    public void shadow(float x, float y, float w, float h, float radius, float blur, int color) {
        shape(x, y, w, h, radius, color, 0, blur);
    }

    private void shape(float x, float y, float w, float h, float radius, int color,
                       float stroke, float shadow) {
        float px = mapX(x);
        float py = mapY(y);
        float pw = w * sx;
        float ph = h * sy;
        int c = fade(color);
        // shapes wholly outside the clip are skipped
        if (clip != null && (px > clip[2] || py > clip[3] || px + pw < clip[0] || py + ph < clip[1])) return;
        float uniform = Math.min(sx, sy);
        if (glass.available() && glass.hasRoom(0, 1)) {
            // The clip may be null here when no clip is active.
            glass.rect(px, py, pw, ph, radius * uniform, c, stroke * uniform, shadow * uniform, clip);
        } else if (stroke == 0 && shadow == 0) {
            // without the glass pass only plain fills are drawn
            g.fill(Math.round(px), Math.round(py), Math.round(px + pw), Math.round(py + ph), c);
        }
    }

    /** Draws text with its top-left at (x, y), scaled by {@code size / 16}, plus a faint
     *  shadow one logical px lower unless the color is 0x15110A. With masking on, text
     *  overlapping a mask rectangle is skipped and other text fades by the mask fade. */
    public void text(String text, float x, float y, float size, int color, FontDescription font) {
        int faded = fade(color);
        // Size 16 draws at scale 1, and size 24 at 1.5.
        float scale = size / 16F;
        if (masking) {
            float px = mapX(x);
            float py = mapY(y);
            float pw = Fonts.width(text, font, size) * sx;
            // The mask test uses a box 9 units tall per unit of scale.
            float ph = 9 * scale * sy;
            if (maskedOut(px, py, px + pw, py + ph)) return;
            // The alpha is scaled by the mask fade: 200 at fade 0.5 becomes 100.
            faded = (faded & 0x00ffffff) | (Math.round((faded >>> 24) * maskFade) << 24);
        }
        // An alpha below 4 skips both the shadow and the text.
        if ((faded >>> 24) < 4) return;
        Matrix3x2fStack pose = g.pose();
        Font renderer = Minecraft.getInstance().font;
        Component line = Fonts.text(text, Fonts.sized(font, screenPixels(size)));
        // Compares the unfaded RGB, so this color never gets a shadow at any alpha.
        int rgb = color & 0x00ffffff;
        if (rgb != 0x0015110a) {
            pose.pushMatrix();
            pose.translate(mapX(x), mapY(y + 1.0F));
            pose.scale(scale * sx, scale * sy);
            // The shadow is black at 30% of the text's final alpha, so 200 gives 60.
            g.text(renderer, line, 0, 0, Math.round((faded >>> 24) * 0.3F) << 24, false);
            pose.popMatrix();
        }
        pose.pushMatrix();
        pose.translate(mapX(x), mapY(y));
        pose.scale(scale * sx, scale * sy);
        g.text(renderer, line, 0, 0, faded, false);
        pose.popMatrix();
    }

    /** Extra vertical offset for {@link #textMiddle}, as a fraction of the text size. */
    private static float textNudge = 0F;

    /** {@link #text} vertically centered on {@code y}. */
    public void textMiddle(String text, float x, float y, float size, int color, FontDescription font) {
        float scale = size / 16F;
        // With size 16 and no nudge, the top is at y - 4.5 + 3.68, which is about y - 0.82.
        text(text, x, y - 9 * scale / 2 + (CAP_DROP + textNudge) * size, size, color, font);
    }

    /** Sets the {@link #textMiddle} nudge, clamped to ±0.4. */
    public static void setTextNudge(float nudge) {
        textNudge = Math.max(-0.4F, Math.min(0.4F, nudge));
    }

    public static float textNudge() {
        return textNudge;
    }

    /** The text's logical width at {@code size}. */
    public float textWidth(String text, FontDescription font, float size) {
        return Fonts.width(text, Fonts.sized(font, screenPixels(size)), size);
    }

    /** The text size in physical pixels under the current vertical scale and GUI scale. */
    private float screenPixels(float size) {
        // Size 16 with sy 1 at GUI scale 2 gives 32.
        return size * sy * Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Per-channel linear blend of two ARGB colors, {@code t} clamped to 0..1. */
    public static int lerpColor(int from, int to, float t) {
        t = Math.max(0, Math.min(1, t));
        int aa = from >>> 24 & 0xff;
        int ar = from >> 16 & 0xff;
        int ag = from >> 8 & 0xff;
        int ab = from & 0xff;
        int ba = to >>> 24 & 0xff;
        int br = to >> 16 & 0xff;
        int bg = to >> 8 & 0xff;
        int bb = to & 0xff;
        // Alpha 255 shifted by 24 gives a negative int, which is the intended ARGB bit pattern.
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /** White with alpha {@code alpha} (0-1). */
    public static int white(float alpha) {
        // Alpha 0.5 rounds to 128, which gives 0x80ffffff.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | 0xffffff;
    }

    private int fade(int color) {
        // Only the alpha byte changes: 0xb0 at alpha 0.5 becomes 88.
        return Math.round(((color >>> 24) & 0xff) * alpha) << 24 | (color & 0x00ffffff);
    }
}
