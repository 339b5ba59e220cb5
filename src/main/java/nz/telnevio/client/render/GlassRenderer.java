package nz.telnevio.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.compat.Gpu;

import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refractive glass: glass panes, UI shapes and lenses placed during the frame are rendered
 * at frame end ({@link #render}) into offscreen layers by a fragment shader that refracts
 * the scene behind each shape. {@link #placeLayer} and {@link #placeOverlayLayer} blit
 * those layers into the GUI.
 */
public final class GlassRenderer {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("Temple.nz/glass");

    /**
     * Per-shader parameter snapshot, read live from settings. {@link #DEFAULTS} is the
     * fallback for screens that show glass without the settings wiring attached.
     */
    public record Params(float bend, float bendSize, float flowSpeed, float softness,
                         float stretch, float edgeWidth, float colorSplit, float dim,
                         int tint, float tintAmount, float shine, float saturation,
                         float cursorLight, float brightness, float roundness) {
        /**
         * writeConfig divides stretch, dim, colorSplit, tintAmount, shine, saturation,
         * cursorLight, brightness and roundness by 100, so 100 means 1.0.
         */
        public static final Params DEFAULTS = new Params(100, 20, 100, 8, 50, 44, 30, 0, 0xFFE9B949, 0, 100, 110, 30, 0, 100);
    }

    /** Shape caps shared by the layer-stacking draw path. */
    public static final int MAX_GLASS = 128;
    /**
     * Must stay 2 × UI_BLOCK: bindUi binds exactly two blocks, and UI_BYTES = 672 × 48 = 32256 = 2
     * × 16128.
     */
    public static final int MAX_UI = 672;
    private static final int UI_BLOCK = 336;
    /**
     * Three vec4 arrays per block: 16 × 3 × 336 = 16128 bytes.
     */
    private static final int UI_BLOCK_BYTES = 16 * 3 * UI_BLOCK;

    private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 0f);

    private final Supplier<Params> params;
    /** Params snapshot taken at placement and render time. */
    private volatile Params frame;
    private final Runnable onFailure;

    public GlassRenderer(Supplier<Params> params, Runnable onFailure) {
        this.params = params;
        this.onFailure = onFailure;
        // random is already set here because every field initializer runs before the constructor
        // body.
        reseed();
    }

    /** Flow animation time accumulates across frames, never jumps. */
    private double flowTime;
    private float seed;

    /** Rolls a fresh random noise seed for the flow pattern. */
    public void reseed() { seed = random.nextFloat() * 500f; }

    /**
     * Stride 8: {centreX, centreY, halfW, halfH, radius, edge, band, layer or ring width}, all
     * lengths in physical px.
     */
    private final float[] glass = new float[MAX_GLASS * 8];
    private final float[] lens = new float[MAX_GLASS * 8];
    /**
     * Stride 16: centre, half size, radius, rim, lift, layer; slots 12..15 hold the clip box in
     * physical px.
     */
    private final float[] ui = new float[MAX_UI * 16];
    /** Per-element fill colour (ARGB). */
    private final int[] uiColor = new int[MAX_UI];
    private final Stacking stacking = new Stacking();

    // Overlay set: drawn into its own layer and composited by placeOverlayLayer.
    private final float[] overlayGlass = new float[MAX_GLASS * 8];
    private final float[] overlayUi = new float[MAX_UI * 16];
    private final int[] overlayUiColor = new int[MAX_UI];
    private final Stacking overlayStacking = new Stacking();
    private int overlayGlassCount, overlayUiCount;
    private boolean placedOverlay;
    /** The overlay layer holds drawn content — cleared once when it's later empty. */
    private boolean overlayHasContent;
    private final ByteBuffer configBytes = direct(CONFIG_BYTES);
    // Lens shapes refract the layer below them (the panels), not live scene blur.
    private final ByteBuffer lensConfigBytes = direct(CONFIG_BYTES);
    private final ByteBuffer glassBytes = direct(GLASS_BYTES);
    private final ByteBuffer lensBytes = direct(GLASS_BYTES);
    private final ByteBuffer uiBytes = direct(UI_BYTES);

    private final Random random = new Random();

    private int glassCount, lensCount, uiCount;

    /** The layer blit was placed this frame. */
    private boolean placedThisFrame;

    /** Last frame had no shapes; without a screen open the layer is then not placed. */
    private boolean lastFrameEmpty = true;

    private static RenderPipeline pipeline;
    private static RenderPipeline lensPipeline;
    private static RenderPipeline frostH, frostV;
    private GpuTexture frostA;
    private GpuTextureView frostAView;
    private GpuTexture frostB;
    private GpuTextureView frostBView;
    private GpuBuffer frostConfigBuffer;
    private final ByteBuffer frostConfigBytes = direct(16);

    /** This frame's backdrop blur was written — lens passes still sample the unblurred scene. */
    private boolean frosted;

    /** Full-size layer the glass passes render into. */
    private GpuTexture layer;
    private GpuTextureView layerView;
    /** Target of the panel pass when a lens pass draws on top of it. */
    private GpuTexture mid;
    private GpuTextureView midView;
    /** Target of the overlay set. */
    private GpuTexture overlay;
    private GpuTextureView overlayView;
    private int layerWidth;
    private int layerHeight;

    private GpuBuffer configBuffer;
    private GpuBuffer lensConfigBuffer;
    private GpuBuffer glassBuffer;
    private GpuBuffer lensBuffer;
    private GpuBuffer uiBuffer;
    private GpuBuffer overlayConfigBuffer;
    private GpuBuffer overlayGlassBuffer;
    private GpuBuffer overlayUiBuffer;
    private final ByteBuffer overlayConfigBytes = direct(CONFIG_BYTES);
    private final ByteBuffer overlayGlassBytes = direct(GLASS_BYTES);
    private final ByteBuffer overlayUiBytes = direct(UI_BYTES);
    /** The layer holds drawn content; cleared once when the next frames have none. */
    private boolean layerHasContent;
    /**
     * Once set, this is never cleared: placement, passes and the room checks all stay off.
     */
    private boolean failed;

    /** Hardware can run the glass shader end to end. */
    public boolean available() {
        return !failed && ShaderSupport.ok(ShaderSupport.Effect.GLASS);
    }

    /** Current frame's batches have room for this many more shapes. */
    public boolean hasRoom(int glasses, int uis) {
        // False once glass is unavailable, so callers fall back even with free slots.
        return available() && glassCount + glasses <= MAX_GLASS && uiCount + uis <= MAX_UI;
    }

    /** Room for this many more lens shapes? */
    public boolean hasLensRoom(int lenses) {
        return available() && lensCount + lenses <= MAX_GLASS;
    }

    /** Whether the layer has been placed this frame. */
    public boolean placedThisFrame() { return placedThisFrame; }

    /**
     * Blit the glass layer over the GUI area. The layer itself is drawn at frame end by
     * {@link #render}; this only places it. Safe to call once per frame.
     */
    public void placeLayer(GuiGraphicsExtractor graphics) {
        // At most one blit per frame. render() resets the flag.
        if (!available() || placedThisFrame || cleanPass()) return;
        // Nothing was drawn last frame or this one and no screen is open, so the blit is skipped.
        // render() then finds it unplaced and does no pass.
        if (lastFrameEmpty && glassCount == 0 && uiCount == 0 && lensCount == 0
                && Minecraft.getInstance().gui.screen() == null) return;
        // Snapshot the params here too, so placement-time reads track the sliders live.
        frame = params.get();
        try {
            Minecraft client = Minecraft.getInstance();
            RenderTarget mainTarget = client.gameRenderer.mainRenderTarget();
            ensureLayer(mainTarget.width, mainTarget.height);
            // Map the GUI area onto the used part of the layer, with v flipped.
            Window window = client.getWindow();
            int guiWidth = window.getGuiScaledWidth();
            int guiHeight = window.getGuiScaledHeight();
            int scaleFactor = window.getGuiScale();
            // Example: guiWidth 960 × scale 2 on a 1920-wide layer gives uMax 1.0. With guiHeight
            // 540 on a 1080-high layer, vMin is 0. v runs from 1 at the GUI top down to vMin.
            float uMax = (float) (guiWidth * scaleFactor) / layerWidth;
            float vMin = 1.0f - (float) (guiHeight * scaleFactor) / layerHeight;
            Gpu.blit(graphics, layerView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                    0, 0, guiWidth, guiHeight, 0f, uMax, 1f, vMin);
            placedThisFrame = true;
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    public void glass(float x, float y, float width, float height, float radius, float edge) {
        if (cleanPass() || glassCount >= MAX_GLASS) return;
        if (!putShape(glass, glassCount, x, y, width, height, radius, edge, 0f)) return;
        int i = glassCount * 8;
        // A pane sits one layer above anything already placed that it overlaps. Its box is the
        // shape itself, without the fringe.
        glass[i + 7] = stacking.pane(glass[i] - glass[i + 2], glass[i + 1] - glass[i + 3],
                glass[i] + glass[i + 2], glass[i + 1] + glass[i + 3]);
        // Only a pane above layer 0 can cover a lens, so layer-0 panes keep the lenses.
        if (glass[i + 7] > 0) dropLensesUnder(glass[i] - glass[i + 2], glass[i + 1] - glass[i + 3],
                glass[i] + glass[i + 2], glass[i + 1] + glass[i + 3]);
        glassCount++;
    }

    /**
     * Lenses don't render on top of later panes: a pane stacked above layer 0 removes
     * every earlier lens it overlaps, for this frame only.
     */
    private void dropLensesUnder(float gLeft, float gTop, float gRight, float gBottom) {
        int kept = 0;
        for (int i = 0; i < lensCount; i++) {
            int src = i * 8;
            // Strict comparisons, so a lens that only touches the pane's edge is kept.
            boolean overlaps = lens[src] - lens[src + 2] < gRight
                    && gLeft < lens[src] + lens[src + 2]
                    && lens[src + 1] - lens[src + 3] < gBottom
                    && gTop < lens[src + 1] + lens[src + 3];
            if (overlaps) continue;
            // In-place compaction that keeps the surviving lenses in placement order.
            if (kept != i) System.arraycopy(lens, src, lens, kept * 8, 8);
            kept++;
        }
        lensCount = kept;
    }

    /** Lens shape, refracting the finished panel layer beneath it. */
    public void lens(float x, float y, float width, float height, float radius,
                     float rim, float rimWidth) {
        if (cleanPass() || lensCount >= MAX_GLASS) return;
        if (putShape(lens, lensCount, x, y, width, height, radius, rim, rimWidth)) lensCount++;
    }

    /** Ring-shaped lens: like {@link #lens}, with a ring width of at least half a GUI pixel. */
    public void lensRing(float x, float y, float width, float height, float radius,
                         float rim, float rimWidth, float ringWidth) {
        if (cleanPass() || lensCount >= MAX_GLASS) return;
        if (putShape(lens, lensCount, x, y, width, height, radius, rim, rimWidth)) {
            // slot 7 holds the ring width in physical px
            lens[lensCount * 8 + 7] = Math.max(0.5f, ringWidth) * scale();
            lensCount++;
        }
    }

    /** Overlay variant of {@link #glass}, stacked separately from the main set. */
    public void overlayGlass(float x, float y, float width, float height, float radius, float edge) {
        if (cleanPass() || overlayGlassCount >= MAX_GLASS) return;
        if (!putShape(overlayGlass, overlayGlassCount, x, y, width, height, radius, edge, 0f)) return;
        int i = overlayGlassCount * 8;
        overlayGlass[i + 7] = overlayStacking.pane(overlayGlass[i] - overlayGlass[i + 2],
                overlayGlass[i + 1] - overlayGlass[i + 3], overlayGlass[i] + overlayGlass[i + 2],
                overlayGlass[i + 1] + overlayGlass[i + 3]);
        overlayGlassCount++;
    }

    /** Overlay variant of {@link #rect}, without a clip. */
    public void overlayRect(float x, float y, float width, float height, float radius,
                            int color, float rim, float lift) {
        if (cleanPass() || overlayUiCount >= MAX_UI) return;
        // color >>> 24 is the alpha byte as 0..255, so fully transparent colours add nothing.
        if (width <= 0f || height <= 0f || color >>> 24 == 0) return;
        putUi(overlayUi, overlayUiColor, overlayStacking, overlayUiCount, x, y, width, height,
                radius, color, rim, lift, null, false);
        overlayUiCount++;
    }

    /** Room for this many overlay shapes? */
    public boolean hasOverlayRoom(int glasses, int uis) {
        return available() && overlayGlassCount + glasses <= MAX_GLASS
                && overlayUiCount + uis <= MAX_UI;
    }

    /**
     * Blit the overlay layer onto the GUI, only over the given GUI-space bounds padded
     * by a small margin, so the composite skips the rest of the screen.
     */
    public void placeOverlayLayer(GuiGraphicsExtractor graphics, int minX, int minY, int maxX, int maxY) {
        if (!available() || overlayView == null || cleanPass()) return;
        try {
            Window window = Minecraft.getInstance().getWindow();
            int guiWidth = window.getGuiScaledWidth();
            int guiHeight = window.getGuiScaledHeight();
            int scaleFactor = window.getGuiScale();
            float uMax = (float) (guiWidth * scaleFactor) / layerWidth;
            float vMin = 1.0f - (float) (guiHeight * scaleFactor) / layerHeight;
            // Pad the bounds for the shapes' glow, clamped to the screen.
            int pad = 8;
            int x0 = Math.max(0, minX - pad), y0 = Math.max(0, minY - pad);
            int x1 = Math.min(guiWidth, maxX + pad), y1 = Math.min(guiHeight, maxY + pad);
            // The bounds fell off screen, so placedOverlay stays false. render() then skips the
            // overlay pass and clears the overlay once.
            if (x1 <= x0 || y1 <= y0) return;
            Gpu.blit(graphics, overlayView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                    x0, y0, x1, y1,
                    uMax * x0 / guiWidth, uMax * x1 / guiWidth,
                    1f + (vMin - 1f) * y0 / guiHeight, 1f + (vMin - 1f) * y1 / guiHeight);
            placedOverlay = true;
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    private boolean putShape(float[] out, int index, float x, float y, float width, float height,
                             float radius, float edge, float bandWidth) {
        // Zero or negative sizes and an edge of 0.01 or less add nothing and leave the count
        // unchanged. Edge is capped at 1 and the band is clamped to 0..1.
        if (width <= 0f || height <= 0f || edge <= 0.01f) return false;
        float scale = scale();
        int i = index * 8;
        // Stored as centre and half-size in physical px. Example: x 10, width 20, scale 2 gives
        // centre 40 and half-width 20.
        out[i] = (x + width / 2f) * scale;
        out[i + 1] = (y + height / 2f) * scale;
        out[i + 2] = width / 2f * scale;
        out[i + 3] = height / 2f * scale;
        out[i + 4] = radius * scale;
        out[i + 5] = Math.min(edge, 1f);
        out[i + 6] = Math.max(0f, Math.min(1f, bandWidth));
        // Slot 7 starts at 0; glass() then stores the stacking layer there and lensRing the ring
        // width.
        out[i + 7] = 0f;
        return true;
    }

    /** UI shape on the main layer; {@code clip} is an optional {x0, y0, x1, y1} GUI-space box. */
    public void rect(float x, float y, float width, float height, float radius, int color, float rim, float lift,
                     float[] clip) {
        if (cleanPass() || uiCount >= MAX_UI) return;
        if (width <= 0f || height <= 0f || color >>> 24 == 0) return;
        putUi(ui, uiColor, stacking, uiCount, x, y, width, height, radius, color, rim, lift, clip, false);
        uiCount++;
    }

    /** Translucent sheet on the main layer: stacks one layer above what it overlaps. */
    public void sheet(float x, float y, float width, float height, int color) {
        if (cleanPass() || uiCount >= MAX_UI) return;
        if (width <= 0f || height <= 0f || color >>> 24 == 0) return;
        putUi(ui, uiColor, stacking, uiCount, x, y, width, height, 0f, color, 0f, 0f, null, true);
        uiCount++;
    }

    /**
     * One UI element into the given batch buffers: shape in physical px, colour, optional
     * clip box, and its stacking layer (sheets stack as panes, other shapes join the
     * layer under them).
     */
    private void putUi(float[] buffer, int[] colors, Stacking stack, int index, float x, float y,
                       float width, float height, float radius, int color, float rim, float lift,
                       float[] clip, boolean opaque) {
        float scale = scale();
        int i = index * 16;
        buffer[i] = (x + width / 2f) * scale;
        buffer[i + 1] = (y + height / 2f) * scale;
        buffer[i + 2] = width / 2f * scale;
        buffer[i + 3] = height / 2f * scale;
        buffer[i + 4] = radius * scale;
        buffer[i + 5] = rim * scale;
        buffer[i + 6] = lift * scale;
        colors[index] = color;
        // The visual bounds include the lift fringe, so stacking sees fringe-only overlaps.
        float fringePad = lift * scale;
        float visLeft = buffer[i] - buffer[i + 2] - fringePad;
        float visTop = buffer[i + 1] - buffer[i + 3] - fringePad;
        float visRight = buffer[i] + buffer[i + 2] + fringePad;
        float visBottom = buffer[i + 1] + buffer[i + 3] + fringePad;
        if (clip == null) {
            // Disabled clip: clipMax < clipMin passes every pixel
            buffer[i + 12] = 0f;
            buffer[i + 13] = 0f;
            buffer[i + 14] = -1f;
            buffer[i + 15] = -1f;
        } else {
            buffer[i + 12] = clip[0] * scale;
            buffer[i + 13] = clip[1] * scale;
            buffer[i + 14] = clip[2] * scale;
            buffer[i + 15] = clip[3] * scale;
            // intersect the stacking bounds with the clip box too
            visLeft = Math.max(visLeft, buffer[i + 12]);
            visTop = Math.max(visTop, buffer[i + 13]);
            visRight = Math.min(visRight, buffer[i + 14]);
            visBottom = Math.min(visBottom, buffer[i + 15]);
        }
        buffer[i + 7] = opaque
                ? stack.pane(visLeft, visTop, visRight, visBottom)
                : stack.shape(visLeft, visTop, visRight, visBottom);
    }

    /**
     * CPU-side depth stacking: a pane sits one layer above the deepest box it overlaps
     * (capped at {@link #MAX_LAYER}); other shapes join the deepest layer under them.
     */
    private static final class Stacking {
        static final int MAX_LAYER = 7;
        /**
         * One Stacking takes both panes and UI shapes of a set, so capacity is MAX_UI + MAX_GLASS
         * boxes, scanned linearly on each add.
         */
        private final float[] boxes = new float[(MAX_UI + MAX_GLASS) * 4];
        private final int[] layers = new int[MAX_UI + MAX_GLASS];
        private int count;
        private int top;

        void reset() { count = 0; top = 0; }

        /** Deepest layer assigned so far this frame. */
        int top() { return top; }

        /** A pane: one layer above whatever it overlaps. */
        int pane(float left, float top, float right, float bottom) {
            int under = under(left, top, right, bottom);
            // Example: overlapping a layer-2 box gives layer 3, and nothing underneath gives 0. A
            // pane over a layer-7 box stays at 7.
            return add(left, top, right, bottom, Math.min(MAX_LAYER, under + 1));
        }

        /** Other shapes: same layer as what's under them, at least layer 0. */
        int shape(float left, float top, float right, float bottom) {
            int under = under(left, top, right, bottom);
            // under() returns -1 when nothing overlaps, which becomes layer 0.
            return add(left, top, right, bottom, Math.max(0, under));
        }

        private int under(float left, float top, float right, float bottom) {
            int deepest = -1;
            for (int i = 0; i < count; i++) {
                int b = i * 4;
                if (left < boxes[b + 2] && boxes[b] < right
                        && top < boxes[b + 3] && boxes[b + 1] < bottom)
                    deepest = Math.max(deepest, layers[i]);
            }
            return deepest;
        }

        private int add(float left, float top, float right, float bottom, int layer) {
            // Empty boxes and boxes past capacity are not recorded, so later shapes never stack on
            // them, but they still get a layer.
            if (count < layers.length && right > left && bottom > top) {
                int b = count * 4;
                boxes[b] = left;
                boxes[b + 1] = top;
                boxes[b + 2] = right;
                boxes[b + 3] = bottom;
                layers[count++] = layer;
            }
            // top follows every returned layer, recorded or not, so depth covers all shapes.
            this.top = Math.max(this.top, layer);
            return layer;
        }
    }

    /** The frame's roundness preference as the shader uniform's 0..1 scale. */
    public float roundness() { return (frame != null ? frame : params.get()).roundness() / 100.0f; }

    /** Render this frame's layers from the placed shapes and reset the shape lists. */
    public void render() {
        // Snapshot and reset before any early return, so the next frame always starts unplaced.
        // Shapes added without a placeLayer call this frame are dropped unrendered.
        boolean placed = placedThisFrame;
        placedThisFrame = false;
        long now = System.nanoTime();
        // dt is capped at 0.5 s so a stall or a long pause cannot make the flow pattern jump. The
        // first frame measures from construction.
        double dt = Math.min((now - lastNanos) / 1_000_000_000.0, 0.5);
        lastNanos = now;
        Params params = this.params.get();
        frame = params;
        // At flowSpeed 100, flowTime advances 0.3 per second; at 50, 0.15. It advances even when
        // glass is unavailable.
        flowTime += dt * params.flowSpeed() / 100.0 * 0.3;
        try {
            if (!available() || layer == null) return;
            ensurePipelines();
            // A set renders only if its layer was blitted this frame and it has shapes. Otherwise
            // its layer gets the one-off clear below.
            boolean overlayPass = placedOverlay && (overlayGlassCount > 0 || overlayUiCount > 0);
            boolean mainPass = placed && (glassCount > 0 || uiCount > 0 || lensCount > 0);

            // Frosting blurs the scene behind the glass: one shared downsampled blur of
            // the main target per frame.
            frosted = false;
            // Only glass shapes sample FrostSampler. At softness 0.25 or below, no blur is made
            // and the scene view is bound instead.
            if (params.softness() > 0.25f
                    && ((overlayPass && overlayGlassCount > 0) || (mainPass && glassCount > 0))) {
                frosted = blurBackdrop(params);
            }

            if (overlayPass) {
                drawOverlay(params);
                overlayHasContent = true;
            } else if (overlay != null && overlayHasContent) {
                // Clear last frame's overlay content once
                Gpu.clear(RenderSystem.getDevice().createCommandEncoder(), overlay, CLEAR);
                overlayHasContent = false;
            }
            if (!mainPass) {
                // Clear last frame's glass pixels once so nothing stale stays on screen
                if (layerHasContent) {
                    Gpu.clear(RenderSystem.getDevice().createCommandEncoder(), layer, CLEAR);
                    layerHasContent = false;
                }
                return;
            }
            draw(params);
            layerHasContent = true;
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            // This runs after every path, including early returns and failures. Emptiness is read
            // before the counts are zeroed. The overlay counts do not feed lastFrameEmpty.
            lastFrameEmpty = glassCount == 0 && uiCount == 0 && lensCount == 0;
            glassCount = 0;
            lensCount = 0;
            uiCount = 0;
            overlayGlassCount = 0;
            overlayUiCount = 0;
            stacking.reset();
            overlayStacking.reset();
            placedOverlay = false;
        }
    }

    private void draw(Params params) {
        GpuDevice device = RenderSystem.getDevice();
        ensurePipelines();
        // All five buffers are created together, so this one null check covers them.
        if (configBuffer == null) {
            int usage = 136;
            configBuffer = device.createBuffer(() -> "Temple.nz glass config", usage, CONFIG_BYTES);
            lensConfigBuffer = device.createBuffer(() -> "Temple.nz lens config", usage, CONFIG_BYTES);
            glassBuffer = device.createBuffer(() -> "Temple.nz glass shapes", usage, GLASS_BYTES);
            lensBuffer = device.createBuffer(() -> "Temple.nz lens shapes", usage, GLASS_BYTES);
            uiBuffer = device.createBuffer(() -> "Temple.nz ui shapes", usage, UI_BYTES);
        }
        Minecraft client = Minecraft.getInstance();
        Window window = client.getWindow();
        float scale = window.getGuiScale();
        float cursorX = (float) client.mouseHandler.getScaledXPos(window) * scale;
        float cursorY = (float) client.mouseHandler.getScaledYPos(window) * scale;
        // Example: bend 100 gives 60.
        float driftStrength = params.bend() * 0.6f;
        boolean lensPass = lensCount > 0;

        CommandEncoder encoder = device.createCommandEncoder();
        // Bucket the batches by layer so the shader walks each layer's own range and
        // bounds instead of testing every shape at every fragment.
        sortByLayer(glass, glassCount, ui, uiColor, uiCount, stacking.top(), scale);
        writeConfig(configBytes, params, driftStrength, params.softness(),
                glassCount, uiCount, cursorX, cursorY, scale,
                bounds(glass, glassCount, scale), stacking.top());
        encoder.writeToBuffer(configBuffer.slice(), configBytes);
        uploadShapes(encoder, glassBuffer, glassBytes, sortedGlass, glassCount);
        uploadUi(encoder, uiBuffer, uiBytes, sortedUi, sortedColor, uiCount);
        if (lensPass) {
            // All lenses go in layer 0 and refract the panel pass (mid) below them.
            lensLayers(lensCount);
            // The lens pass has no drift, no frost softening, no UI shapes and depth 0.
            writeConfig(lensConfigBytes, params, 0f, 0f,
                    lensCount, 0, cursorX, cursorY, scale, bounds(lens, lensCount, scale), 0);
            encoder.writeToBuffer(lensConfigBuffer.slice(), lensConfigBytes);
            // Lenses upload unsorted. Slot 7, which holds the ring width or 0, fills the fourth
            // component of the second vec4.
            uploadShapes(encoder, lensBuffer, lensBytes, lens, lensCount);
        }

        GpuTextureView sceneView = client.gameRenderer.mainRenderTarget().getColorTextureView();
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        // One region list serves both the panel and lens passes. Glass and lenses pad by the 14 px
        // fringe used in bounds(); UI shapes pad by lift + 3.
        beginRegions(scale);
        addRegions(glass, glassCount, 8, 14f * scale);
        addRegions(ui, uiCount, 16, -1f);
        addRegions(lens, lensCount, 8, 14f * scale);

        try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz glass",
                lensPass ? midView : layerView, Optional.of(CLEAR))) {
            pass.setPipeline(Gpu.pipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("BackdropSampler", sceneView, sampler);
            // The frost texture is bound only if blurBackdrop wrote it this frame. Otherwise it
            // would hold stale or uninitialized pixels.
            pass.setUniform("FrostSampler", frosted ? frostBView : sceneView, sampler);
            pass.setUniform("GlassConfig", configBuffer);
            pass.setUniform("GlassShapes", glassBuffer);
            bindUi(pass, uiBuffer);
            drawRegions(pass);
        }
        if (lensPass) {
            try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz glass lenses",
                    layerView, Optional.of(CLEAR))) {
                pass.setPipeline(Gpu.pipeline(lensPipeline));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("BackdropSampler", sceneView, sampler);
                // Lenses always sample the unblurred scene for frost.
                pass.setUniform("FrostSampler", sceneView, sampler);
                pass.setUniform("LayerSampler", midView, sampler);
                pass.setUniform("GlassConfig", lensConfigBuffer);
                pass.setUniform("GlassShapes", lensBuffer);
                // The pipeline layout declares both UI blocks, so they stay bound although the
                // lens config reports zero UI shapes.
                bindUi(pass, uiBuffer);
                drawRegions(pass);
            }
        }
    }

    /** Overlay set: same glass pipeline, rendered into the overlay layer. */
    private void drawOverlay(Params params) {
        GpuDevice device = RenderSystem.getDevice();
        ensurePipelines();
        if (overlayConfigBuffer == null) {
            int usage = 136;
            overlayConfigBuffer = device.createBuffer(() -> "Temple.nz overlay config", usage, CONFIG_BYTES);
            overlayGlassBuffer = device.createBuffer(() -> "Temple.nz overlay shapes", usage, GLASS_BYTES);
            overlayUiBuffer = device.createBuffer(() -> "Temple.nz overlay ui", usage, UI_BYTES);
        }
        Minecraft client = Minecraft.getInstance();
        Window window = client.getWindow();
        float scale = window.getGuiScale();
        float cursorX = (float) client.mouseHandler.getScaledXPos(window) * scale;
        float cursorY = (float) client.mouseHandler.getScaledYPos(window) * scale;

        CommandEncoder encoder = device.createCommandEncoder();
        // The scratch arrays sortedGlass, sortedUi and sortedColor are shared with draw(). Each
        // method sorts and then uploads into its own byte buffers before the other sorts again.
        sortByLayer(overlayGlass, overlayGlassCount, overlayUi, overlayUiColor, overlayUiCount,
                overlayStacking.top(), scale);
        writeConfig(overlayConfigBytes, params, params.bend() * 0.6f, params.softness(),
                overlayGlassCount, overlayUiCount, cursorX, cursorY, scale,
                bounds(overlayGlass, overlayGlassCount, scale), overlayStacking.top());
        encoder.writeToBuffer(overlayConfigBuffer.slice(), overlayConfigBytes);
        uploadShapes(encoder, overlayGlassBuffer, overlayGlassBytes, sortedGlass, overlayGlassCount);
        uploadUi(encoder, overlayUiBuffer, overlayUiBytes, sortedUi, sortedColor, overlayUiCount);

        GpuTextureView sceneView = client.gameRenderer.mainRenderTarget().getColorTextureView();
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        beginRegions(scale);
        addRegions(overlayGlass, overlayGlassCount, 8, 14f * scale);
        addRegions(overlayUi, overlayUiCount, 16, -1f);

        try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz glass overlay",
                overlayView, Optional.of(CLEAR))) {
            pass.setPipeline(Gpu.pipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("BackdropSampler", sceneView, sampler);
            pass.setUniform("FrostSampler", frosted ? frostBView : sceneView, sampler);
            pass.setUniform("GlassConfig", overlayConfigBuffer);
            pass.setUniform("GlassShapes", overlayGlassBuffer);
            bindUi(pass, overlayUiBuffer);
            drawRegions(pass);
        }
    }

    /**
     * Two-pass half-resolution blur of the scene behind this frame's glass, scissored to
     * the glass regions. Returns whether the frost texture was written.
     */
    private boolean blurBackdrop(Params params) {
        Minecraft client = Minecraft.getInstance();
        float scale = client.getWindow().getGuiScale();
        // frostA is null until placeLayer has created the layers. The || test returns false when
        // no glass in either set can show frost.
        if (frostA == null || glassCount <= 0 && overlayGlassCount <= 0) return false;

        // Blur only what is reachable through actual glass, plus a softness margin.
        float frostPad = frostPad(params, scale);
        // Regions are shared scratch. drawOverlay and draw each call beginRegions again, so these
        // rects must be copied into frostRects before returning.
        beginRegions(scale);
        addRegions(glass, glassCount, 8, 14f * scale + frostPad);
        addRegions(overlayGlass, overlayGlassCount, 8, 14f * scale + frostPad);

        GpuDevice device = RenderSystem.getDevice();
        if (frostConfigBuffer == null)
            frostConfigBuffer = device.createBuffer(() -> "Temple.nz glass frost config",
                    136, 16L);
        // Per-axis blur step from softness, capped at 3 texels.
        float frostPx = params.softness() * scale;
        // Example: softness 8 at scale 2 gives 16 px, so steps of 2.67 horizontal and 1.33
        // vertical texels. Softness 20 gives 40 px, capped at 3 on both axes.
        float horizontal = Math.min(3.0f, frostPx / 6.0f);
        float vertical = Math.min(3.0f, frostPx / 12.0f);

        // Half-res render targets, scissored to the affected rects (in half-res px);
        // passes go scene → horizontal → vertical, then sampled by the glass shader.
        int halfWidth = frostA.getWidth(0);
        int halfHeight = frostA.getHeight(0);
        int rectCount = 0;
        for (int r = 0; r < regionCount; r++) {
            int b = r * 4;
            // Halve into frost texels, rounding outward, and clamp to the half-res texture.
            int rx = Math.max(0, (int) Math.floor(regions[b] / 2f));
            int ry = Math.max(0, (int) Math.floor(regions[b + 1] / 2f));
            int rr = Math.min(halfWidth, (int) Math.ceil(regions[b + 2] / 2f));
            int rb = Math.min(halfHeight, (int) Math.ceil(regions[b + 3] / 2f));
            if (rr <= rx || rb <= ry) continue;
            int f = rectCount * 4;
            frostRects[f] = rx;
            frostRects[f + 1] = ry;
            frostRects[f + 2] = rr;
            frostRects[f + 3] = rb;
            rectCount++;
        }
        // No rect left on screen, so frosted stays false and the glass samples the scene.
        if (rectCount == 0) return false;

        // The first clear readies the buffer for the builder. The second resets the position the
        // builder advanced, so all 16 bytes are sent.
        frostConfigBytes.clear();
        Std140Builder.intoBuffer(frostConfigBytes).putVec4(horizontal, vertical, 0f, 0f);
        frostConfigBytes.clear();
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(frostConfigBuffer.slice(), frostConfigBytes);

        GpuTextureView sceneView = client.gameRenderer.mainRenderTarget().getColorTextureView();
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        // The horizontal pass covers extra rows so the vertical pass has blurred input
        // above and below each rect.
        int verticalMargin = (int) Math.ceil(vertical * 6f) + 1;
        frostPass(encoder, frostH, sceneView, frostAView, sampler, rectCount, verticalMargin,
                halfHeight);
        frostPass(encoder, frostV, frostAView, frostBView, sampler, rectCount, 0, halfHeight);
        return true;
    }

    /** Half-res scissor rects {x0, y0, x1, y1} for the frost passes. */
    private final int[] frostRects = new int[MAX_REGIONS * 4];
    /**
     * This is a compile-time constant, so frostRects above can use it despite the textual order.
     */
    private static final int MAX_REGIONS = 12;

    /** Scissored per-rect blur pass; {@code spread} extends the rects vertically. */
    private void frostPass(CommandEncoder encoder, RenderPipeline pipeline,
                           GpuTextureView source, GpuTextureView target, GpuSampler sampler,
                           int rectCount, int spread, int bottom) {
        try (RenderPass blur = Gpu.openPass(encoder, () -> "Temple.nz glass frost",
                target, Optional.empty())) {
            blur.setPipeline(Gpu.pipeline(pipeline));
            RenderSystem.bindDefaultUniforms(blur);
            blur.setUniform("FrostConfig", frostConfigBuffer);
            blur.setUniform("InSampler", source, sampler);
            for (int r = 0; r < rectCount; r++) {
                int b = r * 4;
                int rx = frostRects[b];
                int ry = Math.max(0, frostRects[b + 1] - spread);
                int rr = frostRects[b + 2];
                int rb = Math.min(bottom, frostRects[b + 3] + spread);
                // GL scissor Y is measured from the target's bottom
                blur.enableScissor(rx, bottom - rb, rr - rx, rb - ry);
                Gpu.drawFullscreen(blur);
            }
            // Later passes on this encoder must not inherit the last rect's scissor.
            blur.disableScissor();
        }
    }

    /** How far past each glass shape the frost blur covers, in physical px. */
    private static float frostPad(Params params, float scale) {
        // Example with the defaults at scale 2: 2 × (26.4 + 108) + 32 + 16 = 316.8 physical px.
        return scale * (0.6f * params.edgeWidth() + 1.8f * params.bend() * 0.6f)
                + 2.0f * params.softness() * scale + 16.0f;
    }

    /**
     * Screen-space covered rects (physical px) used to scissor the passes. Overlapping
     * or nearby rects merge; at {@link #MAX_REGIONS} everything collapses into one.
     */
    private final float[] regions = new float[MAX_REGIONS * 4];
    private int regionCount;
    private float regionPad;

    private void beginRegions(float scale) {
        regionCount = 0;
        regionPad = 6f * scale; // rects closer than this merge
    }

    /**
     * Append a batch's rects, each expanded by {@code pad} physical px on every side;
     * a negative pad uses each shape's lift plus 3px.
     */
    private void addRegions(float[] batch, int count, int stride, float pad) {
        for (int index = 0; index < count; index++) {
            int i = index * stride;
            // Lift is already in physical px. The extra 3 px is added unscaled.
            float p = pad >= 0f ? pad : batch[i + 6] + 3f;
            addRegion(batch[i] - batch[i + 2] - p, batch[i + 1] - batch[i + 3] - p,
                    batch[i] + batch[i + 2] + p, batch[i + 1] + batch[i + 3] + p);
        }
    }

    private void addRegion(float left, float top, float right, float bottom) {
        // merge with any existing rect it touches — repeat until stable,
        // since a merge can grow the rect enough to reach another
        boolean merged = true;
        while (merged) {
            merged = false;
            // After removeRegion the last rect moves into slot i. Breaking and rescanning from 0
            // keeps the moved rect from being skipped.
            for (int i = 0; i < regionCount; i++) {
                int b = i * 4;
                if (left <= regions[b + 2] + regionPad && regions[b] <= right + regionPad
                        && top <= regions[b + 3] + regionPad && regions[b + 1] <= bottom + regionPad) {
                    left = Math.min(left, regions[b]);
                    top = Math.min(top, regions[b + 1]);
                    right = Math.max(right, regions[b + 2]);
                    bottom = Math.max(bottom, regions[b + 3]);
                    removeRegion(i);
                    merged = true;
                    break;
                }
            }
        }
        // Every merge has already been done, so a full table means a distinct rect with no free
        // slot. Example: the 13th separate rect absorbs all 12, leaving one region.
        if (regionCount == MAX_REGIONS) {
            // out of slots: collapse everything into one wide rect
            for (int i = 0; i < regionCount; i++) {
                int b = i * 4;
                left = Math.min(left, regions[b]);
                top = Math.min(top, regions[b + 1]);
                right = Math.max(right, regions[b + 2]);
                bottom = Math.max(bottom, regions[b + 3]);
            }
            regionCount = 0;
        }
        int b = regionCount * 4;
        regions[b] = left;
        regions[b + 1] = top;
        regions[b + 2] = right;
        regions[b + 3] = bottom;
        regionCount++;
    }

    private void removeRegion(int i) {
        int last = (regionCount - 1) * 4;
        // Swap-remove: the last rect fills the hole, so region order is not preserved. When i is
        // the last slot it copies onto itself.
        System.arraycopy(regions, last, regions, i * 4, 4);
        regionCount--;
    }

    /** Draw one fullscreen quad per physical-px rect, clipped by scissor to the rect. */
    private void drawRegions(RenderPass pass) {
        for (int r = 0; r < regionCount; r++) {
            int b = r * 4;
            // Clamp to the layer and skip rects that end up fully off screen.
            int rx = Math.max(0, (int) Math.floor(regions[b]));
            int ry = Math.max(0, (int) Math.floor(regions[b + 1]));
            int rr = Math.min(layerWidth, (int) Math.ceil(regions[b + 2]));
            int rb = Math.min(layerHeight, (int) Math.ceil(regions[b + 3]));
            if (rr <= rx || rb <= ry) continue;
            // GL scissor Y is measured from the target's bottom
            pass.enableScissor(rx, layerHeight - rb, rr - rx, rb - ry);
            Gpu.drawFullscreen(pass);
        }
        pass.disableScissor();
    }

    /**
     * Bounds of a panel batch (physical px) padded by the fringe reach.
     * Empty batches return an inverted range, which every coverage test rejects.
     */
    private float[] bounds(float[] batch, int count, float scale) {
        // Inverted means min > max on both axes.
        if (count <= 0) return new float[]{1f, 1f, -1f, -1f};
        float fringe = 14f * scale;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int b = i * 8;
            minX = Math.min(minX, batch[b] - batch[b + 2]);
            minY = Math.min(minY, batch[b + 1] - batch[b + 3]);
            maxX = Math.max(maxX, batch[b] + batch[b + 2]);
            maxY = Math.max(maxY, batch[b + 1] + batch[b + 3]);
        }
        return new float[]{minX - fringe, minY - fringe, maxX + fringe, maxY + fringe};
    }

    /**
     * Writes layout (Std140): Size vec2, CursorScreen vec2, CursorScale float,
     * FlowTime float, Seed float, Stretch float, Edge float, Soften float, Dim float,
     * Split float, KStrength float, KScale float, CountGlass int, CountUi int,
     * GlassBounds vec4, Tint vec3 + Tint float, Shine float, Saturation float,
     * Cursor float, Brightness float, {Depth int, pad},
     * 8 × LayerRange ivec4, 8 × LayerBounds vec4.
     */
    private void writeConfig(ByteBuffer into, Params params, float driftStrength, float soften,
                             int countGlass, int countUi, float cursorX, float cursorY,
                             float scale, float[] bounds, int depth) {
        // Size 2×vec2 (16 bytes), ten floats and two ints (48), two vec4 (32), four floats and
        // Depth (20) give 116 bytes, which align(16) pads to 128. Then 8 ivec4 and 8 vec4 add 256,
        // for 384 = CONFIG_BYTES.
        into.clear();
        Std140Builder builder = Std140Builder.intoBuffer(into)
                .putVec2(layerWidth, layerHeight)
                .putVec2(cursorX, cursorY)
                .putFloat(scale)
                .putFloat((float) flowTime)
                .putFloat(seed)
                .putFloat(params.stretch() / 100.0f)
                .putFloat(params.edgeWidth())
                .putFloat(soften)
                .putFloat(params.dim() / 100.0f)
                .putFloat(params.colorSplit() / 100.0f)
                .putFloat(driftStrength)
                .putFloat(params.bendSize())
                .putInt(countGlass)
                .putInt(countUi)
                .putVec4(bounds[0], bounds[1], bounds[2], bounds[3])
                .putVec4(
                        ((params.tint() >> 16) & 0xFF) / 255.0f,
                        ((params.tint() >> 8) & 0xFF) / 255.0f,
                        (params.tint() & 0xFF) / 255.0f,
                        params.tintAmount() / 100.0f
                )
                .putFloat(params.shine() / 100.0f)
                .putFloat(params.saturation() / 100.0f)
                .putFloat(params.cursorLight() / 100.0f)
                .putFloat(params.brightness() / 100.0f)
                .putInt(depth);
        // std140 starts an ivec4 array on a 16-byte boundary, so the 116 bytes written so far are
        // padded to 128.
        builder.align(16);
        // Per-layer pass ranges and clipped bounds (index = layer): {glassStart, glassEnd,
        // uiStart, uiEnd}
        for (int i = 0; i < LAYER_SLOTS; i++) {
            builder.putIVec4(layerRange[i * 4], layerRange[i * 4 + 1], layerRange[i * 4 + 2], layerRange[i * 4 + 3]);
        }
        for (int i = 0; i < LAYER_SLOTS; i++) {
            builder.putVec4(layerBox[i * 4], layerBox[i * 4 + 1], layerBox[i * 4 + 2], layerBox[i * 4 + 3]);
        }
        // The builder left the position at the end. Clearing makes writeToBuffer send the whole
        // buffer from byte 0.
        into.clear();
    }

    /**
     * Glass shapes: {@link #MAX_GLASS} vec4 {center, half size}, followed by
     * {@link #MAX_GLASS} vec4 {radius, edge, band, layer}.
     */
    private static void uploadShapes(CommandEncoder encoder, GpuBuffer target, ByteBuffer bytes, float[] batch,
                                     int count) {
        // An empty batch writes nothing. The shader reads only the count from the config.
        if (count <= 0) return;
        for (int i = 0; i < count; i++) {
            int src = i * 8;
            int a = i * 16;
            bytes.putFloat(a, batch[src]).putFloat(a + 4, batch[src + 1]).putFloat(a + 8, batch[src + 2])
                    .putFloat(a + 12, batch[src + 3]);
            // The second array starts at MAX_GLASS × 16 = 2048 bytes. Only count entries of each
            // array are sent: count 3 writes 48 bytes at 0 and 48 at 2048.
            int b = MAX_GLASS * 16 + i * 16;
            bytes.putFloat(b, batch[src + 4]).putFloat(b + 4, batch[src + 5]).putFloat(b + 8, batch[src + 6])
                    .putFloat(b + 12, batch[src + 7]);
        }
        int length = count * 16;
        encoder.writeToBuffer(target.slice(0L, length), bytes.slice(0, length));
        encoder.writeToBuffer(target.slice(MAX_GLASS * 16L, length), bytes.slice(MAX_GLASS * 16, length));
    }

    /** The UI buffer is bound as two blocks of {@link #UI_BLOCK} elements. */
    private static void bindUi(RenderPass pass, GpuBuffer buffer) {
        pass.setUniform("UiShapes", buffer.slice(0L, UI_BLOCK_BYTES));
        pass.setUniform("UiShapesMore", buffer.slice(UI_BLOCK_BYTES, UI_BLOCK_BYTES));
    }

    /**
     * UI shapes, per block of {@link #UI_BLOCK} elements: vec4 {center, half size},
     * vec4 {radius, rim, lift, layer}, ivec4 {colour, packed clip min, packed clip max,
     * clip enabled}.
     */
    private static void uploadUi(CommandEncoder encoder, GpuBuffer target, ByteBuffer bytes, float[] batch,
                                 int[] colors, int count) {
        for (int i = 0; i < count; i++) {
            int src = i * 16;
            // Example: element 340 is in block 1 (offset 16128) at slot 4. Its three vec4 sit at
            // 16128 + 64, + 5376 and + 10752.
            int block = i / UI_BLOCK * UI_BLOCK_BYTES;
            int slot = i % UI_BLOCK;
            int a = block + slot * 16;
            bytes.putFloat(a, batch[src]).putFloat(a + 4, batch[src + 1]).putFloat(a + 8, batch[src + 2])
                    .putFloat(a + 12, batch[src + 3]);
            int b = block + UI_BLOCK * 16 + slot * 16;
            bytes.putFloat(b, batch[src + 4]).putFloat(b + 4, batch[src + 5]).putFloat(b + 8, batch[src + 6])
                    .putFloat(b + 12, batch[src + 7]);
            int c = block + UI_BLOCK * 32 + slot * 16;
            // Uses the clip test from putUi: max ≥ min means an active clip.
            boolean clipped = batch[src + 14] >= batch[src + 12];
            bytes.putInt(c, colors[i])
                    .putInt(c + 4, clipped ? pack(Math.floor(batch[src + 12]), Math.floor(batch[src + 13])) : 0)
                    .putInt(c + 8, clipped ? pack(Math.ceil(batch[src + 14]), Math.ceil(batch[src + 15])) : 0)
                    .putInt(c + 12, clipped ? 1 : 0);
        }
        for (int block = 0; block * UI_BLOCK < count; block++) {
            // Only the used part of each of the three arrays is sent. Example: 340 elements send
            // 336 × 16 bytes for block 0 and 4 × 16 for block 1.
            int length = Math.min(UI_BLOCK, count - block * UI_BLOCK) * 16;
            int base = block * UI_BLOCK_BYTES;
            for (int array = 0; array < 3; array++) {
                int offset = base + array * UI_BLOCK * 16;
                encoder.writeToBuffer(target.slice(offset, length), bytes.slice(offset, length));
            }
        }
    }

    /** Two coordinates clamped to 0..65535, packed low/high into one int. */
    private static int pack(double x, double y) {
        // x in the low 16 bits and y in the high 16 bits. Example: (100, 200) packs to 100 | 200
        // << 16 = 13107300. Values below 0 or above 65535 are clamped first.
        return (int) Math.max(0.0, Math.min(65535.0, x)) | (int) Math.max(0.0, Math.min(65535.0, y)) << 16;
    }

    /** 7 is the deepest layer the stacking scheme can produce (Stacking.MAX_LAYER). */
    private static final int LAYER_SLOTS = 8;

    /* Copies of the batches, bucketed by layer into scratch arrays. */
    private final float[] sortedGlass = new float[MAX_GLASS * 8];
    private final float[] sortedUi = new float[MAX_UI * 16];
    private final int[] sortedColor = new int[MAX_UI];
    /** Per-layer {glassStart, glassEnd, uiStart, uiEnd} element ranges into the scratch arrays. */
    private final int[] layerRange = new int[LAYER_SLOTS * 4];
    /** Per-layer {minX, minY, maxX, maxY} padded bounds (empty = inverted). */
    private final float[] layerBox = new float[LAYER_SLOTS * 4];

    /**
     * Bucket batch elements by layer 0..depth into the sorted scratch arrays, recording
     * each layer's element ranges and padded bounds. The shader then walks only the
     * pass's own layer instead of testing every shape at every fragment.
     */
    private void sortByLayer(float[] glass, int glassCount, float[] ui, int[] uiColor, int uiCount,
                             int depth, float scale) {
        int gWrite = 0, uWrite = 0;
        float fringe = 14f * scale; // same fringe as the full-batch bounds
        for (int layer = 0; layer < LAYER_SLOTS; layer++) {
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            layerRange[layer * 4] = gWrite;
            // Layers above depth get an empty range (start = end) and an inverted box. Within a
            // layer, placement order is kept.
            for (int i = 0; i < glassCount && layer <= depth; i++) {
                int src = i * 8;
                if ((int) glass[src + 7] != layer) continue;
                System.arraycopy(glass, src, sortedGlass, gWrite * 8, 8);
                gWrite++;
                minX = Math.min(minX, glass[src] - glass[src + 2] - fringe);
                minY = Math.min(minY, glass[src + 1] - glass[src + 3] - fringe);
                maxX = Math.max(maxX, glass[src] + glass[src + 2] + fringe);
                maxY = Math.max(maxY, glass[src + 1] + glass[src + 3] + fringe);
            }
            layerRange[layer * 4 + 1] = gWrite;
            layerRange[layer * 4 + 2] = uWrite;
            for (int i = 0; i < uiCount && layer <= depth; i++) {
                int src = i * 16;
                if ((int) ui[src + 7] != layer) continue;
                System.arraycopy(ui, src, sortedUi, uWrite * 16, 16);
                sortedColor[uWrite] = uiColor[i];
                uWrite++;
                // UI shapes pad by their lift plus 3px
                float sheetFringe = ui[src + 6] + 3f;
                minX = Math.min(minX, ui[src] - ui[src + 2] - sheetFringe);
                minY = Math.min(minY, ui[src + 1] - ui[src + 3] - sheetFringe);
                maxX = Math.max(maxX, ui[src] + ui[src + 2] + sheetFringe);
                maxY = Math.max(maxY, ui[src + 1] + ui[src + 3] + sheetFringe);
            }
            layerRange[layer * 4 + 3] = uWrite;
            setLayerBox(layer, minX, minY, maxX, maxY);
        }
    }

    /**
     * Lens pass layout: every lens in layer 0 with unbounded bounds, all other layers
     * empty.
     */
    private void lensLayers(int count) {
        for (int layer = 0; layer < LAYER_SLOTS; layer++) {
            layerRange[layer * 4] = 0;
            layerRange[layer * 4 + 1] = layer == 0 ? count : 0;
            layerRange[layer * 4 + 2] = 0;
            layerRange[layer * 4 + 3] = 0;
            if (layer == 0) {
                // A quarter of MAX_VALUE stays finite when a similar magnitude is added to it.
                float inf = Float.MAX_VALUE / 4f;
                setLayerBox(0, -inf, -inf, inf, inf);
            } else {
                setLayerBox(layer, 1f, 1f, -1f, -1f); // inverted = skip
            }
        }
    }

    /** Store one layer's bounds, normalizing an empty box to the inverted (skip) form. */
    private void setLayerBox(int layer, float minX, float minY, float maxX, float maxY) {
        // A layer with no elements still holds the ±MAX_VALUE seeds, which fail this test and
        // become the inverted form.
        boolean empty = maxX < minX || maxY < minY;
        layerBox[layer * 4] = empty ? 1f : minX;
        layerBox[layer * 4 + 1] = empty ? 1f : minY;
        layerBox[layer * 4 + 2] = empty ? -1f : maxX;
        layerBox[layer * 4 + 3] = empty ? -1f : maxY;
    }

    private void ensureLayer(int width, int height) {
        // Textures are recreated only on the first call or when the main target's size changes.
        if (layer != null && width == layerWidth && height == layerHeight) return;
        // Views close before their textures. A failing close is ignored so the rest still get
        // released.
        for (AutoCloseable old : new AutoCloseable[] {layerView, layer, midView, mid,
                overlayView, overlay, frostAView, frostA, frostBView, frostB}) {
            if (old != null) {
                try { old.close(); } catch (Exception ignored) {}
            }
        }
        GpuDevice device = RenderSystem.getDevice();
        int usage = 13;
        layer = Gpu.createTexture(() -> "Temple.nz glass layer", usage,
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        layerView = device.createTextureView(layer);
        mid = Gpu.createTexture(() -> "Temple.nz glass base layer", usage,
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        midView = device.createTextureView(mid);
        overlay = Gpu.createTexture(() -> "Temple.nz glass overlay layer", usage,
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        overlayView = device.createTextureView(overlay);
        // Frost targets are half resolution
        int frostWidth = Math.max(1, width / 2), frostHeight = Math.max(1, height / 2);
        frostA = Gpu.createTexture(() -> "Temple.nz glass frost A", usage,
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, frostWidth, frostHeight, 1, 1);
        frostAView = device.createTextureView(frostA);
        frostB = Gpu.createTexture(() -> "Temple.nz glass frost B", usage,
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, frostWidth, frostHeight, 1, 1);
        frostBView = device.createTextureView(frostB);
        layerWidth = width;
        layerHeight = height;
        // New texture contents are undefined, so marking content makes the next empty frame clear
        // it.
        layerHasContent = true; // freshly created = uninitialized, one clear wanted
    }

    /**
     * Read live, so shapes placed after a GUI scale change use the new scale at once.
     */
    private float scale() { return Minecraft.getInstance().getWindow().getGuiScale(); }

    /** Clean-glass switch: when true, placement and passes do nothing. */
    private static boolean cleanPass() { return false; }

    private long lastNanos = System.nanoTime();

    /**
     * Only the first failure logs and runs onFailure. After that, available() stays false for this
     * instance.
     */
    private void fail(RuntimeException e) {
        if (!failed) {
            failed = true;
            LOGGER.error("Glass rendering failed; falling back to plain panels", e);
            onFailure.run();
        }
    }

    /** Byte sizes of the config, glass-shape and UI-shape buffers. */
    private static final int CONFIG_BYTES = 128 + LAYER_SLOTS * (16 + 16);
    private static final int GLASS_BYTES = MAX_GLASS * 32;
    private static final int UI_BYTES = MAX_UI * 48;

    /**
     * Native byte order, because these bytes are copied straight into GPU buffers.
     */
    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** The four glass pipelines (panel, lens, horizontal and vertical frost). */
    public static List<RenderPipeline> pipelines() {
        ensurePipelines();
        return List.of(pipeline, lensPipeline, frostH, frostV);
    }

    /**
     * All four are built together, so a non-null pipeline means the rest exist. Shared by every
     * instance.
     */
    private static void ensurePipelines() {
        if (pipeline == null) {
            pipeline = buildPipeline(false);
            lensPipeline = buildPipeline(true);
            frostH = buildFrost(true);
            frostV = buildFrost(false);
        }
    }

    /** Separable frost blur, one direction per pass, driven by FrostConfig. */
    private static RenderPipeline buildFrost(boolean horizontal) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("templenz",
                        horizontal ? "pipeline/glass_frost_h" : "pipeline/glass_frost_v"))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/glass_frost"))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("FrostConfig", UniformType.UNIFORM_BUFFER).build())
                .withColorTargetState(new ColorTargetState(Optional.empty(),
                        GpuFormat.RGBA8_UNORM, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
        if (horizontal) builder.withShaderDefine("HORIZONTAL");
        return RenderPipelines.register(builder.build());
    }

    /**
     * @param lens  true builds the lens variant — it also samples the panel layer
     *              (LayerSampler), via the {@code LENS_PASS} define.
     */
    private static RenderPipeline buildPipeline(boolean lens) {
        BindGroupLayout.Builder uniforms = BindGroupLayout.builder()
                .withUniform("BackdropSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform("FrostSampler", UniformType.COMBINED_IMAGE_SAMPLER);
        if (lens)
            uniforms = uniforms.withUniform("LayerSampler", UniformType.COMBINED_IMAGE_SAMPLER);
        uniforms = uniforms
                .withUniform("GlassConfig", UniformType.UNIFORM_BUFFER)
                .withUniform("GlassShapes", UniformType.UNIFORM_BUFFER)
                .withUniform("UiShapes", UniformType.UNIFORM_BUFFER)
                .withUniform("UiShapesMore", UniformType.UNIFORM_BUFFER);
        RenderPipeline.Builder builder =
                RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(Identifier.fromNamespaceAndPath("templenz",
                                lens ? "pipeline/glass_lens" : "pipeline/glass"))
                        .withVertexShader("core/screenquad")
                        .withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/glass"))
                        .withBindGroupLayout(uniforms.build())
                        .withColorTargetState(ColorTargetState.DEFAULT)
                        // no depth or stencil access
                        .withDepthStencilState(java.util.Optional.empty());
        // The lens variant also declares LayerSampler, which draw binds to mid.
        if (lens) builder = builder.withShaderDefine("LENS_PASS");
        return builder.build();
    }
}
