/*
 * Holds what widgets read while drawing a frame. begin captures the client, graphics, timing,
 * style flags and GUI size, resets the layout and the left-column cursor, and so must run before
 * any widget draws. use then switches the scale to the current widget's own factor from the
 * layout. updateLight smooths an environment light value that drives the smoke alpha. Panel and
 * gradient helpers draw through the shared Ui.
 */
package nz.telnevio.client.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.social.FriendManager;

/**
 * Per-frame state + helpers the HUD widgets share: the UI surface, the module
 * registry, cross-widget occupancy ({@link #leftY()}), the adaptive light, and
 * the theme panel builders.
 */
final class HudContext {

    /**
     * Fixed fill for dark-style panels, unlike the smoke tint whose alpha varies with light.
     */
    private static final int PANEL = 0xD90B0D12;

    final Ui ui;
    final ModuleManager modules;
    final HudModule settings;
    final HudLayout layout;

    /**
     * Set through setters after construction and possibly null until then; callers such as the
     * enemies widget check friends for null.
     */
    private Projection projection;
    private FriendManager friends;
    private Minecraft mc;
    private GuiGraphicsExtractor g;
    private DeltaTracker delta;
    private double frameDelta;
    private boolean dark;
    private boolean sidebar;
    private int gw;
    private int gh;
    /**
     * Stays 1 until use points it at a widget.
     */
    private float scale = 1f;
    /**
     * Reset every frame in begin; widgets stacking down the left side read it and write back the
     * next free y.
     */
    private float leftY;
    private float light = 0.5f;

    HudContext(Ui ui, ModuleManager modules, HudModule settings, HudLayout layout) {
        this.ui = ui;
        this.modules = modules;
        this.settings = settings;
        this.layout = layout;
    }

    void setProjection(Projection projection) {
        this.projection = projection;
    }

    void setFriends(FriendManager friends) {
        this.friends = friends;
    }

    Projection projection() {
        return projection;
    }

    FriendManager friends() {
        return friends;
    }

    void begin(GuiGraphicsExtractor ctx, DeltaTracker hudDelta, double dt, float rawUi) {
        this.mc = Minecraft.getInstance();
        this.g = ctx;
        this.delta = hudDelta;
        this.frameDelta = dt;
        this.dark = settings.style.is("Dark");
        // Sidebar only applies with the Dark style; any other style forces it off.
        this.sidebar = dark && settings.listStyle.is("Sidebar");
        this.gw = ctx.guiWidth();
        this.gh = ctx.guiHeight();
        layout.begin(rawUi);
        this.leftY = 10f * rawUi;
    }

    /** Points shared helpers ({@link #place}, {@link #panel}, sizing) at a
     *  widget's own scale. */
    void use(HudWidget w) {
        this.scale = layout.kFor(w.id());
    }

    Minecraft mc() {
        return mc;
    }

    GuiGraphicsExtractor g() {
        return g;
    }

    DeltaTracker delta() {
        return delta;
    }

    double frameDelta() {
        return frameDelta;
    }

    boolean dark() {
        return dark;
    }

    boolean sidebar() {
        return sidebar;
    }

    int gw() {
        return gw;
    }

    int gh() {
        return gh;
    }

    float k() {
        return scale;
    }

    float baseK() {
        return layout.baseK();
    }

    float leftY() {
        return leftY;
    }

    void leftY(float leftY) {
        this.leftY = leftY;
    }

    float[] place(String id, float x, float y, float w, float h, int guiW, int guiH) {
        return layout.place(id, x, y, w, h, guiW, guiH);
    }

    /** 0..1 environment light at the local player, smoothed toward a target. */
    void updateLight(Minecraft mc, float dt) {
        float target = 0.35f;
        if (mc.level != null && mc.player != null) {
            boolean sky = mc.level.dimensionType().hasSkyLight();
            // Sky darkening maps 0 to full daylight and 11 to none; dimensions without sky light
            // use a flat 0.25 and skip the eye-level sky term.
            float daylight = sky ? 1f - mc.level.getSkyDarken() / 11f : 0.25f;
            BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
            float skyAtEye = sky ? mc.level.getBrightness(LightLayer.SKY, eye) / 15f : 1f;
            // Pitch is negative when looking up, so looking straight up gives 0.85 + 0.3 = 1.15,
            // while level or downward gives 0.85.
            float facing = 0.85f + 0.3f * Math.max(0f, -mc.player.getXRot() / 90f);
            // Clamped so the facing boost can't exceed 1, e.g. 1 * 1 * 1.15 becomes 1.
            target = Math.min(1f, daylight * skyAtEye * facing);
        }
        // Exponential smoothing: dt 0.1 closes 25% of the gap, and any dt of 0.4 or more jumps
        // straight to the target.
        light += (target - light) * Math.min(1f, dt * 2.5f);
    }

    /** Adaptive porcelain-smoke tint alpha for the glass widgets. */
    int smoke() {
        // With adaptation on, alpha runs from 0.30 in darkness to 0.72 in full light, e.g. 0.72 *
        // 255 rounds to 184.
        float a = settings.adaptLight.get() ? 0.30f + 0.42f * light : 0.35f;
        return Math.round(a * 255f) << 24 | 0x0B0D12;
    }

    void glassPanel(float x, float y, float w, float h, float r) {
        ui.glass(x, y, w, h, r);
        ui.fill(x, y, w, h, r, smoke());
    }

    void panel(float x, float y, float w, float h, float r, float s) {
        // The shadow sits 2 units lower and spreads 7 units, both scaled by s, so the panel
        // appears lifted.
        ui.shadow(x, y + 2f * s, w, h, r, 7f * s, 0x48000000);
        ui.fill(x, y, w, h, r, PANEL);
    }

    void gradientLine(float s, GuiGraphicsExtractor g, float x, float y, float w, float h, double phase) {
        gradientLine(s, g, x, y, w, h, phase, 255);
    }

    void gradientLine(float s, GuiGraphicsExtractor g, float x, float y, float w, float h, double phase, int maxAlpha) {
        // About one segment per 4 scaled units, never fewer than 4, e.g. width 100 at s 1 gives
        // 25.
        int seg = Math.max(4, Math.round(w / (4f * s)));
        for (int i = 0; i < seg; i++) {
            float x1 = x + w * i / seg;
            float x2 = x + w * (i + 1) / seg;
            // Alpha ramps in over the outer 15% of segments at both ends, e.g. with 20 segments
            // the first gets 1/3 of maxAlpha.
            float fade = Math.min(1f, Math.min(i + 1, seg - i) / (seg * 0.15f));
            int a = Math.round(maxAlpha * fade);
            // Each segment extends 0.5 past its neighbour's start to avoid seams, and the theme
            // colour phase advances by 0.5 across the whole line.
            Draw2D.rect(g, x1, y, x2 + 0.5f, y + Math.max(1f, h),
                    a << 24 | Theme.rgb(Theme.color(phase + i / (double) seg * 0.5)));
        }
    }
}
