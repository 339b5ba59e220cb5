package nz.telnevio.client.gui.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.gui.MobHeads;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.GlassRenderer;
import nz.telnevio.client.render.GoldPanel;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.ui.FieldView;
import nz.telnevio.ui.FocusOrder;
import nz.telnevio.ui.LineWrap;
import nz.telnevio.ui.OcclusionMask;

import org.joml.Matrix3x2fStack;

/**
 * Design-space drawing surface, hit registry, occlusion mask, focus chain and
 * tooltip layer in one. All per-frame state resets together in {@link #begin}.
 *
 * <p>Conventions: everything is drawn in DESIGN px. {@link #k} is the
 * design-to-screen factor ({@code screen = design * k}), used by pieces like
 * {@link #itemIcon} that must size in real pixels.
 *
 * <p>Colours passed to the primitives here are scaled by {@link Ui#alpha} via
 * {@link #fade}. Drawing is occlusion-aware via {@link #drawVisible}.
 */
public final class MenuCanvas {

    /** Slots fed to {@link #ease(Object, int, boolean, float, boolean)}:
     * each (key, slot) eases independently. */
    public static final int SLOT_HOVER = 0, SLOT_PICKED = 1, SLOT_BUTTON = 2, SLOT_SWITCH = 3, SLOT_ROW = 4;
    /**
     * Sizes the per-key ease arrays. It must stay above the largest SLOT_ constant, because ease
     * indexes slot * 2 into a 2 * SLOTS array.
     */
    private static final int SLOTS = 5;

    /** Reaction to a drag: {@link #move} on every drag update and
     * optionally {@link #release} once at the end. */
    public interface Drag {
        void move(double mx, double my);

        default void release() {}
    }

    /** Per-hit reaction to a click. Return {@code null} for a one-shot
     * action, or a {@link Drag} to capture the button for a drag. */
    @FunctionalInterface
    public interface Handler {
        Drag press(int button, double mx, double my);
    }

    /** One clickable rect, in design space, with its reaction. Mutable so the
     * per-frame list is pooled rather than reallocated. */
    public static final class Hit {
        private float x, y, w, h;
        private Handler handler;

        public float x() { return x; }

        public float y() { return y; }

        public float w() { return w; }

        public float h() { return h; }

        public Handler handler() { return handler; }

        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx <= x + w && my <= y + h;
        }
    }

    private final Ui ui;
    private final TooltipLayer tooltip = new TooltipLayer();
    private final OcclusionMask occlusion = new OcclusionMask();

    /** Per-frame clickable rects, newest last. Pooled: {@code clearHits} moves
     * them to {@link #spareHits} and {@code hit} recycles from there. Lookup
     * walks newest first, so a later hit wins over an earlier one. */
    private final List<Hit> hits = new ArrayList<>();

    private final List<Hit> spareHits = new ArrayList<>();

    private final FocusOrder<Object> focus = new FocusOrder<>();

    private final List<float[]> windows = new ArrayList<>();

    /** Per-key eases - {@code [value,last]} pairs per slot, -1 marks a
     * fresh slot that {@link #ease} initialises on first use. */
    private final Map<Object, float[]> hoverEases = new HashMap<>();

    private GuiGraphicsExtractor graphics;
    private float k = 1.0f;
    private double time, mouseX, mouseY;
    private float designW, designH;
    /** Open drawing clip (design space), or null. Hits and hover are limited
     * to it. */
    private float[] clip;

    public MenuCanvas(Ui ui) {
        this.ui = ui;
    }

    /** Bind to the frame and reset all frame state. */
    public void begin(GuiGraphicsExtractor graphics, float uiScale, double time,
                      double mouseX, double mouseY, float designW, float designH) {
        this.graphics = graphics;
        this.k = uiScale;
        this.time = time;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.designW = designW;
        this.designH = designH;
        // Hits are retired before anything registers for the new frame. Ease state and the open
        // clip are not reset here.
        clearHits();
        windows.clear();
        focus.begin();
        tooltip.beginFrame();
    }

    // State accessors

    public Ui ui() { return ui; }

    public FocusOrder<Object> focus() { return focus; }

    public GuiGraphicsExtractor graphics() { return graphics; }

    public float k() { return k; }

    public double time() { return time; }

    public double mouseX() { return mouseX; }

    public double mouseY() { return mouseY; }

    public float designW() { return designW; }

    public float designH() { return designH; }

    public OcclusionMask occlusion() { return occlusion; }

    public TooltipLayer tooltip() { return tooltip; }

    /** The scroll windows registered via {@link #window} this frame, in
     * screen coordinates. */
    public List<float[]> windows() { return windows; }

    /** This frame's hit list. */
    public List<Hit> hits() { return hits; }

    /** Retire this frame's hits to the pool. Called by {@link #begin}. */
    public void clearHits() {
        // Handlers are dropped so pooled hits do not keep last frame's lambdas and what they
        // capture alive.
        for (Hit hit : hits) hit.handler = null;
        spareHits.addAll(hits);
        hits.clear();
    }

    /** Register a scroll window - {@code x,y} the top-left corner, {@code w,h}
     * the window extent, all DESIGN px; stored mapped to screen corners. */
    public void window(float x, float y, float w, float h) {
        // Arguments are corner plus size, but the stored array holds both corners, mapped to
        // screen space (x0, y0, x1, y1).
        windows.add(new float[]{ui.mapX(x), ui.mapY(y), ui.mapX(x + w), ui.mapY(y + h)});
    }

    // Hit registry

    /** Register a clickable region. A region entirely outside the open clip is
     * dropped; one overlapping it registers only its visible part. */
    public void hit(float x, float y, float w, float h, Handler handler) {
        if (clip != null) {
            float x0 = Math.max(x, clip[0]), y0 = Math.max(y, clip[1]);
            float x1 = Math.min(x + w, clip[2]), y1 = Math.min(y + h, clip[3]);
            if (x1 <= x0 || y1 <= y0) return;
            addHit(x0, y0, x1 - x0, y1 - y0, handler);
        } else {
            addHit(x, y, w, h, handler);
        }
    }

    private void addHit(float x, float y, float w, float h, Handler handler) {
        // Hits are taken from the end of the pool, so no elements shift. New Hits are created only
        // when the pool is empty.
        Hit hit = spareHits.isEmpty() ? new Hit() : spareHits.remove(spareHits.size() - 1);
        hit.x = x; hit.y = y; hit.w = w; hit.h = h; hit.handler = handler;
        hits.add(hit);
    }

    /** Cover the whole screen with a region that does nothing, so clicks on
     * anything registered before it are swallowed. */
    public void blockAll() {
        // The region spans -10000..10000 design px on both axes. Only hits registered after this
        // one can still be reached.
        hit(-10000, -10000, 20000, 20000, (b, mx, my) -> null);
    }

    /** Topmost hit under the point (design space), or {@code null}. */
    public Hit hitAt(double mx, double my) {
        // Walks from newest to oldest, so a hit registered later covers earlier ones. Edges are
        // inclusive, so on a shared border the later rect wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my)) return hit;
        }
        return null;
    }

    /** Whether the cursor is over the rect, and inside the open clip if any. */
    public boolean hovered(float x, float y, float w, float h) {
        if (clip != null && (mouseX < clip[0] || mouseY < clip[1]
                || mouseX > clip[2] || mouseY > clip[3])) return false;
        return mouseX >= x && mouseY >= y && mouseX <= x + w && mouseY <= y + h;
    }

    /** Note a tooltip for the node under the cursor. */
    public void hover(Object key, String title, String desc) {
        tooltip.hover(key, title, desc);
    }

    /** Hover ease on the {@link #SLOT_HOVER} slot at the default rate. */
    public float hoverEase(Object key, boolean hovered) {
        return ease(key, SLOT_HOVER, hovered, 14.0f, false);
    }

    /** {@link #ease(Object, int, boolean, float, boolean) Ease} the
     * {@link #SLOT_HOVER} slot for {@code key} at {@code rate}; {@code snap}
     * starts a fresh, hovered key at 1. */
    public float ease(Object key, boolean hovered, float rate, boolean snap) {
        return ease(key, SLOT_HOVER, hovered, rate, snap);
    }

    /** Exponentially ease the value for ({@code key}, {@code slot}) toward 1
     * while {@code hovered}, else toward 0, and return it. */
    public float ease(Object key, int slot, boolean hovered, float rate, boolean snap) {
        float[] pair = hoverEases.get(key);
        if (pair == null) {
            // Each key gets one array holding every slot, with slot n at indices 2n and 2n+1.
            // Entries stay after the key stops being drawn, so the ease resumes when it returns.
            pair = new float[2 * SLOTS];
            Arrays.fill(pair, -1f);
            hoverEases.put(key, pair);
        }
        int i = slot * 2;
        // Eased values stay within 0..1, so a negative value only ever means the -1 fill of a
        // fresh slot. The first call sets the value and stamps the time, which makes the first dt
        // zero.
        if (pair[i] < 0f) {
            pair[i] = snap && hovered ? 1f : 0f;
            pair[i + 1] = (float) time;
        }
        // The gap since this slot's last update is capped at 0.1 s, so a key that was not drawn
        // for a while eases on from where it stopped instead of jumping to its target. At rate 14
        // a capped step moves 1 - e^-1.4, about 75% of the way; a 60 fps step moves about 21%.
        float dt = (float) Math.min(0.1, time - pair[i + 1]);
        pair[i + 1] = (float) time;
        pair[i] += ((hovered ? 1f : 0f) - pair[i]) * (1f - (float) Math.exp(-rate * dt));
        return pair[i];
    }

    // Clipping and alpha

    /** Open a drawing clip (design space) on {@link Ui} and remember it so
     * hits and hover respect it. */
    public void clip(float x0, float y0, float x1, float y1) {
        ui.clip(x0, y0, x1, y1);
        clip = new float[]{x0, y0, x1, y1};
    }

    public void unclip() {
        ui.unclip();
        clip = null;
    }

    /** Scale a colour's alpha by {@link Ui#alpha}. */
    public int fade(int color) {
        // Only the alpha byte is scaled. For example, alpha 0x80 (128) at Ui alpha 0.5 gives 64
        // (0x40).
        return Math.round((color >>> 24 & 0xFF) * ui.alpha()) << 24 | Theme.rgb(color);
    }

    // Occlusion-aware drawing

    /** Run a draw over the rect {@code [x0,y0,x1,y1]}: directly when nothing
     * occludes it, otherwise once per visible piece, clipped to that piece. */
    public void drawVisible(float x0, float y0, float x1, float y1, Runnable draw) {
        if (!occlusion.cuts(x0, y0, x1, y1)) {
            draw.run();
            return;
        }
        for (float[] piece : occlusion.visiblePieces(x0, y0, x1, y1)) {
            // Pieces the mask rates as slivers are skipped, so a draw is never run for them.
            if (OcclusionMask.sliver(piece)) continue;
            ui.clip(piece[0], piece[1], piece[2], piece[3], true);
            draw.run();
            ui.unclip();
        }
    }

    /** Filled rect in design coords, drawn per visible piece and faded by the
     * current alpha. Empty sizes draw nothing. */
    public void rect(float x, float y, float w, float h, int argb) {
        // Zero or negative sizes return before any colour work or occlusion query.
        if (w <= 0 || h <= 0) return;
        int c = fade(argb);
        if (!occlusion.cuts(x, y, x + w, y + h)) {
            Draw2D.rect(graphics, ui.mapX(x), ui.mapY(y), ui.mapX(x + w), ui.mapY(y + h), c);
            return;
        }
        for (float[] piece : occlusion.visiblePieces(x, y, x + w, y + h)) {
            Draw2D.rect(graphics, ui.mapX(piece[0]), ui.mapY(piece[1]), ui.mapX(piece[2]), ui.mapY(piece[3]), c);
        }
    }

    /** A vertical gradient via {@link GuiGraphicsExtractor#fillGradient}, from
     * {@code top} to {@code bottom}, occlusion-aware. */
    public void vgrad(float x, float y, float w, float h, int top, int bottom) {
        drawVisible(x, y, x + w, y + h, () -> graphics.fillGradient(
                Math.round(ui.mapX(x)), Math.round(ui.mapY(y)),
                Math.round(ui.mapX(x + w)), Math.round(ui.mapY(y + h)),
                fade(top), fade(bottom)));
    }

    // Higher-level widgets

    /** Rectangular outline one screen pixel thick, built from four rects. */
    public void outline(float x, float y, float w, float h, int color) {
        // 1/k design px is one screen pixel; at k = 2 the outline is 0.5 design px thick. Adjacent
        // sides overlap at the corners.
        float t = 1f / k;
        rect(x, y, w, t, color);
        rect(x, y + h - t, w, t, color);
        rect(x, y, t, h, color);
        rect(x + w - t, y, t, h, color);
    }

    /** A soft-cornered panel with the bevel. */
    public void softPanel(float x, float y, float w, float h, int fill) {
        softPanel(x, y, w, h, fill, true);
    }

    /** A soft-cornered panel: three overlapping fills approximate rounded
     * corners. With {@code bevel}, a top gradient and thin edge highlights are
     * added on top. */
    public void softPanel(float x, float y, float w, float h, int fill, boolean bevel) {
        // Corner inset. The first two fills leave a 2.5 px square empty at each corner, and the
        // third, inset by half that, fills it back partly, stepping the corner.
        float i = 2.5f;
        rect(x + i, y, w - 2 * i, h, fill);
        rect(x, y + i, w, h - 2 * i, fill);
        rect(x + i / 2, y + i / 2, w - i, h - i, fill);
        if (!bevel) return;
        int c = Theme.rgb(0xFFE9B949);
        // Edge highlights are at least 0.6 design px thick, and 1.2 screen px when k is small
        // enough.
        float t = Math.max(0.6f, 1.2f / k);
        vgrad(x + i / 2, y + i / 2, w - i, h * .55f, 0x2e000000 | c, 0x08000000 | c);
        rect(x + i, y, w - 2 * i, t, 0xcc000000 | c);
        rect(x + i, y + h - t, w - 2 * i, t, 0x59000000 | c);
        rect(x, y + i, t, h - 2 * i, 0x73000000 | c);
        rect(x + w - t, y + i, t, h - 2 * i, 0x73000000 | c);
    }

    /** A gold panel drawn by {@link GoldPanel}; falls back to
     * {@link #softPanel} when {@link Ui} has no graphics bound. */
    public void goldPanel(float x, float y, float w, float h, float alpha) {
        GuiGraphicsExtractor g = ui.graphics();
        if (g == null) {
            softPanel(x, y, w, h, 0xF61A140A);
            return;
        }
        GoldPanel.draw(g, Math.round(ui.mapX(x)), Math.round(ui.mapY(y)),
                Math.round(ui.mapX(x + w)), Math.round(ui.mapY(y + h)), alpha);
    }

    /** A rounded rect drawn through the glass renderer's overlay. When the
     * renderer is missing, unavailable or out of overlay room, a {@code dim}
     * of 0 falls back to an unbevelled {@link #softPanel}; anything else is
     * skipped. {@code x,y,w,h} in design space. */
    public void overlayFill(float x, float y, float w, float h, float radius,
                            int tint, float dim) {
        GlassRenderer glass = TempleNzClient.glass();
        if (glass == null || !glass.available() || !glass.hasOverlayRoom(0, 1)) {
            // Only dim 0 has a fallback. A call with any other dim, such as the sheen in
            // confirmButton, draws nothing in this case.
            if (dim == 0f) softPanel(x, y, w, h, tint, false);
            return;
        }
        // Position goes through the Ui mapping, but size and radius are scaled by k alone.
        glass.overlayRect(ui.mapX(x), ui.mapY(y), w * k, h * k, radius * k,
                fade(tint), dim, 0f);
    }

    /** A thin accent line over {@code x..x+w}, coloured along the palette
     * from {@code hue}, fading out toward both ends. */
    public void accentLine(float x, float y, float w, double hue) {
        // About one segment per 5 design px, at least 6; w = 100 gives 20.
        int n = Math.max(6, Math.round(w / 5f));
        float t = 1.2f / k;
        for (int i = 0; i < n; i++) {
            // Alpha ramps up over the first and last 18% of the segments. With n = 20 the end
            // segments get 1/3.6, 2/3.6 and 3/3.6, and full alpha from the fourth on.
            float a = Math.min(1f, Math.min(i + 1, n - i) / (n * .18f));
            int c = Theme.color(hue + (double) i / n * 0.45);
            // Each segment is widened by 0.6 screen px so neighbours overlap and no seams show.
            // The hue moves 0.45 across the full width.
            rect(x + w * i / n, y, w / n + .6f / k, t, Math.round(255 * a) << 24 | Theme.rgb(c));
        }
    }

    /** Square checkbox; checked = a palette-coloured square with a light
     * inner square. {@code y} is the box's vertical centre. */
    public void checkbox(float x, float y, boolean checked, double hue) {
        float s = 9, top = y - s / 2;
        if (checked) {
            int c = Theme.color(hue);
            ui.fill(x, top, s, s, 3f, 0xff000000 | c);
            // A 2.6 px inset on each side leaves a 3.8 px inner square inside the 9 px box.
            ui.fill(x + 2.6f, top + 2.6f, s - 5.2f, s - 5.2f, 1.2f, 0xF2FFFFFF);
        } else {
            // Unchecked box: a faint fill plus a ring at least 0.6 design px thick.
            ui.fill(x, top, s, s, 3f, 0x1AFFFFFF);
            ui.ring(x, top, s, s, 3f, Math.max(.6f, 1f / k), 0x55FFFFFF);
        }
    }

    /** A rounded on/off switch: the track eases to filled on the
     * {@link #SLOT_SWITCH} slot while the knob slides across; an unfilled
     * track keeps a hairline ring. {@code key} owns the ease, {@code y} is the
     * switch's vertical centre. */
    public void toggleSwitch(Object key, float x, float y, boolean on) {
        float w = 18, h = 10, top = y - h / 2;
        float e = ease(key, SLOT_SWITCH, on, 14f, false);
        int track = Ui.lerpColor(0x33FFFFFF, 0xff000000 | Theme.rgb(0xFFE9B949), e);
        ui.fill(x, top, w, h, h / 2, track);
        // The ring fades out as the track fills and is skipped once e reaches 0.98. Its alpha is
        // 85 * (1 - e).
        if (e < 0.98f) ui.ring(x, top, w, h, h / 2, Math.max(.6f, 1f / k), Math.round(85 * (1 - e)) << 24 | 0xffffff);
        // Knob diameter is 7, leaving 1.5 px of track around it. It travels w - 3 - kd = 8 px from
        // x + 1.5 to x + 9.5 as e goes 0 to 1.
        float kd = h - 3;
        float kx = x + 1.5f + (w - 3 - kd) * e;
        ui.shadow(kx, top + 2f, kd, kd, kd / 2, 1.5f, 0x40000000);
        ui.fill(kx, top + 1.5f, kd, kd, kd / 2, -1);
    }

    /** An {@link Icons} icon centred at {@code cx,cy}; {@code size} is in
     * design px. */
    public void icon(Icons.Icon icon, float cx, float cy, float size, int color) {
        int c = fade(color);
        drawVisible(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2,
                () -> Icons.draw(graphics, icon, ui.mapX(cx), ui.mapY(cy), size * k, c));
    }

    /** A small down chevron centred at {@code cx,cy}. */
    public void triangle(float cx, float cy) {
        icon(Icons.Icon.CHEVRON_DOWN, cx, cy, 8f, 0xCCFFFFFF);
    }

    /** A round hover-eased fill with an accent ring and the close glyph on
     * top. {@code key} owns the ease; {@code ccx,ccy} is the glyph's centre. */
    public void closeGlyph(Object key, float ccx, float ccy, boolean hovered) {
        float e = hoverEase(key, hovered);
        float r = 6.5f;
        // Fill alpha runs from 20 at rest to 76 when fully hovered. The ring is skipped below an
        // ease of 0.02.
        ui.fill(ccx - r, ccy - r, r * 2, r * 2, r, Math.round(20 + 56 * e) << 24 | 0xffffff);
        if (e > 0.02f) ui.ring(ccx - r, ccy - r, r * 2, r * 2, r, Math.max(.6f, 1f / k), Math.round(112 * e) << 24 | (Theme.rgb(0xFFFFE3A1)));
        icon(Icons.Icon.CLOSE, ccx, ccy, 8.5f, Ui.lerpColor(0xA6FFFFFF, 0xffffffff, e));
    }

    /** Draw an item's GUI model with its top-left at {@code x,y}, scaled to
     * {@code size} design px. No-op for an empty stack or without graphics. */
    public void itemIcon(ItemStack stack, float x, float y, float size) {
        if (stack.isEmpty() || graphics == null) return;
        drawVisible(x, y, x + size, y + size, () -> {
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(ui.mapX(x), ui.mapY(y));
            // For example, size 12 at k = 2 gives scale 1.5.
            float s = size * k / 16f; // items render at 16px, scale to the target size
            pose.scale(s, s);
            graphics.item(stack, 0, 0);
            pose.popMatrix();
        });
    }

    /** A head drawn by {@link MobHeads}, {@code size} design px with its
     * top-left at {@code x,y}. */
    public void mobHead(String name, float x, float y, float size) {
        if (graphics == null) return;
        drawVisible(x, y, x + size, y + size, () -> {
            float sx = ui.mapX(x), sy = ui.mapY(y), ex = sx + size * k, ey = sy + size * k;
            MobHeads.draw(graphics, name, sx, sy, ex, ey);
        });
    }

    // Mirror Ui's text helpers with occlusion awareness:

    /** Middle-anchored text, clipped to the visible pieces of its bounding box
     * when anything is occluded. */
    public void text(String s, float x, float cy, float size, int color, FontDescription font) {
        // With an empty mask the text is drawn directly, without measuring its width.
        if (occlusion.isEmpty()) {
            ui.textMiddle(s, x, cy, size, color, font);
            return;
        }
        // The box is padded 1 px on each side and 0.6 × size above and below the centre line, so
        // glyph edges are not clipped off.
        drawVisible(x - 1, cy - size * .6f, x + tw(s, font, size) + 1, cy + size * .6f,
                () -> ui.textMiddle(s, x, cy, size, color, font));
    }

    /** Width of {@code s} at design {@code size} in {@code font}. */
    public float tw(String s, FontDescription font, float size) {
        return ui.textWidth(s, font, size);
    }

    /** Current screen-pixel size of one design unit; part of the text caches'
     * keys so they miss when the scale changes. */
    private float measureScale() {
        // Gives physical pixels per design unit. Text measured at one GUI scale can have a
        // different width at another, so this value is part of each cache key.
        return (ui.mapY(1f) - ui.mapY(0f)) * Minecraft.getInstance()
                .getWindow().getGuiScale();
    }

    /** One cached ellipsize result; {@code node} chains other results for the
     * same text. */
    private static final class Clipped {
        final FontDescription font;
        final float size, scale, max;
        final String out;
        final Clipped node;
        Clipped(FontDescription font, float size, float scale, float max,
                String out, Clipped node) {
            this.font = font; this.size = size; this.scale = scale; this.max = max;
            this.out = out; this.node = node;
        }
    }

    private final Map<String, Clipped> clipped = new HashMap<>();

    /** Cut {@code s} with a trailing {@code …} to fit {@code maxW} design px
     * at {@code size} in {@code font}; unchanged when it already fits.
     * Results are cached per text. */
    public String ellipsize(String s, FontDescription font,
            float size, float maxW) {
        float scale = measureScale();
        int depth = 0;
        // Fonts are compared by identity and the floats exactly, so any change to font, size,
        // scale or width is a miss and gets measured again.
        for (Clipped c = clipped.get(s); c != null; c = c.node, depth++)
            if (c.font == font && c.size == size && c.scale == scale && c.max == maxW)
                return c.out;
        String out = clip(s, font, size, maxW);
        // Keep the cache bounded; a full clear only costs re-measuring.
        if (clipped.size() >= 1024) clipped.clear();
        // Each new result is pushed onto the front of the text's chain. Once a walk has passed 8
        // nodes, the new entry starts a fresh chain and the older results are dropped, which
        // bounds the walk.
        clipped.put(s, new Clipped(font, size, scale, maxW, out,
                depth < 8 ? clipped.get(s) : null));
        return out;
    }

    private String clip(String s, FontDescription font,
            float size, float maxW) {
        if (tw(s, font, size) <= maxW) return s;
        // A single character cannot be shortened, so it gets the ellipsis even if the result is
        // wider than maxW.
        if (s.length() <= 1) return s + "…";
        // Binary search for the longest prefix that fits with the ellipsis.
        int lo = 1, hi = s.length() - 1;
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo = mid. Throughout the loop, lo is the
            // longest prefix known to fit with the ellipsis, or 1 if none does. So the result
            // always keeps at least one character, even when that overflows maxW.
            int mid = (lo + hi + 1) >>> 1;
            if (tw(s.substring(0, mid) + "…", font, size) <= maxW) lo = mid; else hi = mid - 1;
        }
        return s.substring(0, lo) + "…";
    }

    /** One cached wrap result; {@code node} chains other results for the
     * same text. The lines list is immutable and shared with callers. */
    private static final class Wrapped {
        final float size, scale, maxW;
        final List<String> lines;
        final Wrapped node;
        Wrapped(float size, float scale, float maxW, List<String> lines, Wrapped node) {
            this.size = size; this.scale = scale; this.maxW = maxW;
            this.lines = lines; this.node = node;
        }
    }

    private final Map<String, Wrapped> wrapped = new HashMap<>();

    /** Word-wrap {@code s} to fit {@code maxW} design px at {@code size},
     * measured in {@link Fonts#MEDIUM}. Results are cached per text. */
    public List<String> wrap(String s, float maxW, float size) {
        float scale = measureScale();
        int depth = 0;
        for (Wrapped w = wrapped.get(s); w != null; w = w.node, depth++)
            if (w.size == size && w.scale == scale && w.maxW == maxW) return w.lines;
        // The copy is immutable, so callers cannot alter a list that later calls return from the
        // cache.
        List<String> out = List.copyOf(LineWrap.prose(s, t -> tw(t, Fonts.MEDIUM, size), maxW));
        // Keep the cache bounded; a full clear only costs re-wrapping.
        if (wrapped.size() >= 512) wrapped.clear();
        // The chain follows the same rule as ellipsize: a result is chained after at most 8 others
        // for the same text, otherwise a new chain starts.
        wrapped.put(s, new Wrapped(size, scale, maxW, out, depth < 8 ? wrapped.get(s) : null));
        return out;
    }

    // Mirror Ui's buttons

    /** A compact labelled button, 13px tall, brighter while hovered, with the
     * label centred; clicking runs {@code onClick}. {@code bx,by} is the
     * top-left, {@code w} the width. */
    public void button(float bx, float by, float w, String label, Runnable onClick) {
        // Corner radius 6.5 is half the 13 px height, which gives a pill shape.
        ui.fill(bx, by, w, 13, 6.5f, hovered(bx, by, w, 13) ? 0x33FFFFFF : 0x1FFFFFFF);
        text(label, bx + (w - tw(label, Fonts.SEMIBOLD, 7.5f)) / 2, by + 6.5f, 7.5f, 0xFFFFFFFF, Fonts.SEMIBOLD);
        hit(bx, by, w, 13, (b, mx, my) -> { onClick.run(); return null; });
    }

    /** A 15px tall button filled with {@code base}, keyed on its label. */
    public void confirmButton(float bx, float by, float w, String label, int base,
            Runnable onClick) {
        confirmButton(label, bx, by, w, label, base, onClick);
    }

    /** {@link #confirmButton(float, float, float, String, int, Runnable)} over
     * an explicit {@code key}, so the hover ease on the {@link #SLOT_BUTTON}
     * slot survives label changes. On hover the fill's alpha rises and a white
     * sheen eases in. */
    public void confirmButton(Object key, float bx, float by, float w, String label, int base,
            Runnable onClick) {
        // The ease lives on SLOT_BUTTON, so it is separate from any SLOT_HOVER ease on the same
        // key.
        float he = ease(key, SLOT_BUTTON, hovered(bx, by, w, 15), 14f, false);
        overlayFill(bx, by, w, 15, 7.5f,
                Math.min(255, (base >>> 24 & 0xFF) + Math.round(80 * he)) << 24
                        | Theme.rgb(base), 0f);
        overlayFill(bx, by, w, 15, 7.5f,
                Math.round(24 + 64 * he) << 24 | 0xffffff, 1f);
        text(label, bx + (w - tw(label, Fonts.SEMIBOLD, 9f)) / 2, by + 8f, 9f, 0xFFFFFFFF, Fonts.SEMIBOLD);
        hit(bx, by, w, 15, (b, mx, my) -> { onClick.run(); return null; });
    }

    // Mirror Ui's inputs

    /** A text field: a dark well, a pulsing accent overlay while
     * {@code focused}, and the single- or multi-line body of {@code input}.
     * {@code hint} draws while the text is empty; {@code fa} scales the text
     * alpha. Clicking places the caret and runs {@code onPress} if given. */
    public void field(float x, float y, float w, float h, TextInput input,
            String hint, boolean focused, float fa, Runnable onPress) {
        overlayFill(x, y, w, h, 7f, 0x73000000, 0f);
        if (focused) overlayFill(x, y, w, h, 7f,
                Math.round(80 + 64 * (float) (.5 + .5 * Math.sin(time * 3))) << 24 | Theme.rgb(0xFFE9B949), 1f);
        // Visible line count is (h - 6) / 11 rounded down, at least 1; h = 50 shows 4 lines.
        if (input.multiline()) editLines(x + 8, y + 9, w - 16, Math.max(1, (int) ((h - 6) / 11)),
                input, hint, focused, fa);
        else editLine(x + 8, y + h / 2, w - 18, input, hint, focused, fa);
        hit(x, y, w, h, (b, mx, my) -> {
            input.place(mx, my);
            if (onPress != null) onPress.run();
            return null;
        });
    }

    /** A single-line body: {@code input}'s view picks the visible window of
     * the text, {@code hint} draws while empty, and the caret blinks while
     * {@code focused}. {@code cy} is the vertical centre of the text. */
    public void editLine(float x, float cy, float w, TextInput input,
            String hint, boolean focused, float fa) {
        String t = input.text();
        ToDoubleFunction<String> meas = s -> tw(s, Fonts.MEDIUM, 8.5f);
        FieldView.Window win = input.view().follow(t, input.caret(), meas, w);
        input.drewLine(x, win, meas);
        if (t.isEmpty()) text(hint, x, cy, 8.5f, Math.round(112 * fa) << 24 | 0xffffff, Fonts.MEDIUM);
        text(win.text(), x, cy, 8.5f, Math.round(240 * fa) << 24 | 0xffffff, Fonts.MEDIUM);
        // The caret shows for the first 0.55 s of each second.
        if (focused && time % 1.0 < 0.55)
            rect(x + tw(win.text().substring(0, win.caret()), Fonts.MEDIUM, 8.5f) + (t.isEmpty() ? -1 : 1),
                    cy - 4.5f, 1.0f / k * 1.2f, 9, 0xE6FFFFFF);
    }

    /** Multi-line body: {@link LineWrap#editable} lines, {@code visible} of
     * them drawn from the first line {@code input}'s view chooses, 11px apart,
     * with the caret placed on its line. */
    public void editLines(float x, float y, float w, int visible, TextInput input,
            String hint, boolean focused, float fa) {
        String t = input.text();
        ToDoubleFunction<String> meas = s -> tw(s, Fonts.MEDIUM, 8.5f);
        List<LineWrap.Line> lines = LineWrap.editable(t, meas, w);
        int caretLine = LineWrap.lineOf(lines, input.caret());
        int first = input.view().firstLine(lines.size(), visible, caretLine);
        input.drewLines(x, y, 11f, lines, first, meas);
        if (t.isEmpty()) text(hint, x, y, 8.5f, Math.round(112 * fa) << 24 | 0xffffff, Fonts.MEDIUM);
        for (int l = first; l < Math.min(lines.size(), first + visible); l++)
            text(lines.get(l).text(), x, y + (l - first) * 11, 8.5f, Math.round(240 * fa) << 24 | 0xffffff, Fonts.MEDIUM);
        if (focused && time % 1.0 < 0.55) {
            LineWrap.Line cl = lines.get(caretLine);
            // The caret index is made relative to its line and clamped to the line's length, so
            // substring stays in range whatever caret and line start hold.
            rect(x + tw(cl.text().substring(0, Math.max(0, Math.min(cl.text().length(),
                            input.caret() - cl.start()))), Fonts.MEDIUM, 8.5f)
                            + (t.isEmpty() ? -1 : 1), y + (caretLine - first) * 11 - 4.5f,
                    1.0f / k * 1.2f, 9, 0xE6FFFFFF);
        }
    }

    /** A full-screen black dim with alpha {@code maxScrim * ease}, then a
     * screen-wide hit that blocks clicks on everything registered before it. */
    public void scrim(float ease, int maxScrim) {
        // Alpha only, so the colour is black; for example, maxScrim 160 at ease 0.5 gives alpha
        // 80.
        rect(0, 0, designW, designH, Math.round(maxScrim * ease) << 24);
        // Registered after the scrim is drawn, so only hits added after this call take clicks.
        blockAll();
    }

}
