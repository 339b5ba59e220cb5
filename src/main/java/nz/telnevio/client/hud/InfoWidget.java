/*
 * Builds up to three text lines from the player's block position (with its other-dimension twin),
 * horizontal speed and frame rate, each behind a HudModule toggle. The widest line sets the panel
 * width, and the line count sets its height. The panel asks the context for a spot near the
 * bottom-left corner, then draws in one of two styles: one dark panel with stacked rows, or one
 * glass pill per line. The scale `s` is refreshed from the context at the start of each draw,
 * before anything is measured.
 */
package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.Level;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Ui;

/** Bottom-left info stack: coordinates with the nether twin, movement speed, and FPS. */
final class InfoWidget implements HudWidget {
    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;
    /**
     * Content scale copied from ctx.k() on every draw; every size and offset below is multiplied
     * by it.
     */
    private float s = 1f;

    InfoWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    @Override
    public String id() {
        return "info";
    }

    @Override
    public String title() {
        return "Info";
    }

    @Override
    public void draw(HudContext ctx) {
        this.s = ctx.k();
        infoStack(ctx.g(), ctx.mc(), ctx.dark(), ctx.gw(), ctx.gh());
    }

    // The info stack: coordinates (with their nether twin), movement speed, fps.
    private void infoStack(GuiGraphicsExtractor g, Minecraft mc, boolean dark, int screenW, int screenH) {
        List<String> lines = new ArrayList<>();
        if (settings.coordinates.get()) {
            // Flooring keeps negative positions on the correct block, so -0.5 becomes -1 rather
            // than 0.
            int x = (int) Math.floor(mc.player.getX());
            int y = (int) Math.floor(mc.player.getY());
            int z = (int) Math.floor(mc.player.getZ());
            boolean inNether = mc.level != null && mc.level.dimension() == Level.NETHER;
            // Floor division rounds down, e.g. -15 / 8 gives -2 for the nether twin.
            lines.add(inNether
                    ? StreamerMode.xyz(x, y, z) + "   Overworld " + StreamerMode.xz(x * 8, z * 8)
                    : StreamerMode.xyz(x, y, z) + "   Nether " + StreamerMode.xz(Math.floorDiv(x, 8), Math.floorDiv(z, 8)));
        }
        if (settings.speed.get()) {
            // Horizontal distance since the previous tick, times 20 ticks per second. For example,
            // moving 0.3 in x and 0.4 in z gives 0.5 × 20 = 10.0 b/s.
            double dx = mc.player.getX() - mc.player.xo;
            double dz = mc.player.getZ() - mc.player.zo;
            lines.add(HudFormat.of("%.1f b/s", Math.sqrt(dx * dx + dz * dz) * 20));
        }
        // Fps is left out while the watermark is shown.
        if (settings.fps.get() && !settings.watermark.get()) {
            lines.add(mc.getFps() + " fps");
        }
        // Returning here skips ctx.place, so no rect is registered for this widget in this frame.
        if (lines.isEmpty()) {
            return;
        }
        float fontSize = dark ? 9.5f * s : 10.5f * s;
        float rowHeight = dark ? 13 * s : 20 * s;
        float rowWidth = 0;
        for (String line : lines) {
            rowWidth = Math.max(rowWidth, ui.textWidth(line,
                    dark ? Fonts.MEDIUM : Fonts.SEMIBOLD, fontSize) + (dark ? 14 : 16) * s);
        }
        // The dark style adds 3*s of padding above and 3*s below. For example, two dark rows at
        // s=1 give 2·13+6 = 32.
        float panelHeight = lines.size() * rowHeight + (dark ? 6 * s : 0);
        // The natural spot is 7*s from the left and bottom edges. The returned position may
        // instead come from a pinned offset or a shift away from overlapping widgets.
        float[] pos = ctx.place("info", 7 * s,
                screenH - panelHeight - 7 * s, rowWidth, panelHeight, screenW, screenH);

        if (dark) {
            ctx.panel(pos[0], pos[1], rowWidth, panelHeight, 5 * s, s);
            float ty = pos[1] + 3 * s;
            for (String line : lines) {
                ui.textMiddle(line, pos[0] + 7 * s, ty + rowHeight / 2, fontSize, 0xE0FFFFFF, Fonts.MEDIUM);
                ty += rowHeight;
            }
        } else {
            float ty = pos[1];
            for (String line : lines) {
                // Each pill fits only its own text. Rows advance by 20*s while pills are 17*s
                // tall, leaving a 3*s gap.
                float lineWidth = ui.textWidth(line, Fonts.SEMIBOLD, fontSize) + 16 * s;
                ctx.glassPanel(pos[0], ty, lineWidth, 17 * s, 8.5f * s);
                ui.textMiddle(line, pos[0] + 8 * s, ty + 8.5f * s, fontSize, 0xFFFFFFFF,
                        Fonts.SEMIBOLD);
                ty += rowHeight;
            }
        }
    }
}
