/*
 * A modal screen for trimming the custom hit sound, showing the loaded sample as a waveform with a
 * selection that maps to the trim start and length stored in HitSounds. Each frame the render pass
 * rebuilds the waveform geometry, the viewport-dependent peak cache and the parallel lists of
 * button rectangles and actions. The mouse handlers read that same geometry to hit-test and
 * convert pixels to seconds. Clicks start a drag mode that later drag events apply through
 * setSelection or setView, and release restarts the preview voice when the trim changed. The voice
 * is stopped on close.
 */
package nz.telnevio.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.audio.Pcm;
import nz.telnevio.client.audio.SoundOut;
import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.modules.render.HitSounds;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.FilePicker;

public final class HitSoundEditor extends Screen {

    /**
     * Panel size in unscaled GUI units; everything is laid out in this space and enlarged by
     * uiScale through the Ui transform.
     */
    private static final float W = 620.0F;
    private static final float H = 300.0F;
    private static final float WAVE_H = 150.0F;
    /**
     * Shortest trim in seconds that setSelection and the start-handle drag allow.
     */
    private static final double MIN_LENGTH = 0.03;

    private final Screen parent;
    private final HitSounds sounds;
    /**
     * Hit rectangles as {left, top, right, bottom} in the same scaled space that mouseClicked
     * uses; index i pairs with actions.get(i). Both lists are cleared and refilled on every
     * render.
     */
    private final List<float[]> buttons = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private float uiScale = 1.0F;

    // Waveform geometry (GUI px), refreshed per frame.
    private float waveX, waveY, waveW;

    // Viewport in seconds.
    private double viewStart;
    /**
     * A negative viewEnd marks the viewport as unset, so the next frame with a loaded sample calls
     * fitSelection; chooseFile resets it the same way.
     */
    private double viewEnd = -1.0;

    // Drag state.
    private int dragMode;            // 1 start, 2 end, 3 move, 4 pan
    /**
     * Cursor x at press time, in scaled GUI units, used to turn later drag movement into a time
     * delta.
     */
    private double dragAnchor;
    /**
     * Trim start and length captured at press time, so each drag event is applied from this
     * snapshot rather than compounding on the previous event.
     */
    private double dragStart;
    private double dragLength;

    private SoundOut.Voice voice;

    // Peaks render cache, keyed on the visible window.
    private float[] peaks;
    /**
     * The window and sample the cached peaks were built for; drawWave rebuilds when any of them,
     * or the bar count, differs.
     */
    private double peaksFrom;
    private double peaksTo;
    private Pcm peaksOf;

    public HitSoundEditor(Screen parent, HitSounds sounds) {
        super(Component.literal("Trim hit sound"));
        this.parent = parent;
        this.sounds = sounds;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Stops any preview before returning, so sound does not keep playing after the editor is
        // gone.
        if (voice != null) {
            voice.stop();
        }
        minecraft.gui.setScreen(parent);
    }

    private Pcm pcm() {
        return sounds.customSound();
    }

    /** Length of the loaded sample, independent of the trim. */
    private double fileSeconds() {
        Pcm pcm = pcm();
        // With no sample the length falls back to 1 second, so the viewport and selection clamps
        // still work with a non-zero range.
        return pcm == null ? 1.0 : pcm.seconds();
    }

    // --- Render --------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float delta) {
        Ui ui = TempleNzClient.ui();
        if (ui == null) {
            return;
        }
        // Recomputed each frame, so mouse handlers always divide by the scale of the most recently
        // drawn frame.
        uiScale = UiScale.factor() * 1.25F;
        buttons.clear();
        actions.clear();

        ui.begin(gfx);
        ui.glassRenderer().placeLayer(gfx);
        gfx.fill(0, 0, width, height, 0x90000000);

        // Screen size expressed in unscaled units, used to centre the fixed-size panel.
        float sw = width / uiScale;
        float sh = height / uiScale;
        float x = (sw - W) / 2.0F;
        float y = (sh - H) / 2.0F;
        ui.transform(0, 0, uiScale, uiScale);

        ui.glass(x, y, W, H, 18.0F);
        ui.fill(x, y, W, H, 18.0F, 0x50000000);
        // Forces the theme colour to full opacity so it can serve as both the bar colour and, with
        // its alpha replaced, the selection tint.
        int accent = 0xFF000000 | (Theme.primary() & 0xFFFFFF);

        ui.textMiddle("Trim hit sound", x + 18.0F, y + 20.0F, 13.0F, 0xFFFFFFFF, Fonts.SEMIBOLD);
        String file = sounds.fileName();
        ui.textMiddle(file, x + W - 18.0F - ui.textWidth(file, Fonts.MEDIUM, 9.0F), y + 20.0F, 9.0F,
                0x99FFFFFF, Fonts.MEDIUM);

        // These fields are shared with xOf, timeAt and the mouse handlers, so hit testing uses the
        // geometry of the last frame.
        waveX = x + 16.0F;
        waveY = y + 40.0F;
        waveW = W - 32.0F;
        ui.fill(waveX, waveY, waveW, WAVE_H, 10.0F, 0x40000000);

        Pcm pcm = pcm();
        if (pcm == null) {
            String note = sounds.customError() != null
                    ? "Could not read that file: " + sounds.customError()
                    : "Loading…";
            ui.textMiddle(note, waveX + waveW / 2.0F - ui.textWidth(note, Fonts.MEDIUM, 10.0F) / 2.0F,
                    waveY + WAVE_H / 2.0F, 10.0F, 0xB3FFFFFF, Fonts.MEDIUM);
        } else {
            // First frame after a sample becomes available: centre the view on the current trim.
            if (viewEnd < 0.0) {
                fitSelection();
            }
            double selStart = sounds.trimStart();
            // The drawn end is clamped to the file length even if the stored trim runs past it.
            double selEnd = Math.min(pcm.seconds(), selStart + sounds.trimLength());

            float x1 = xOf(selStart);
            float x2 = xOf(selEnd);
            // The tint is clipped to the wave box because the selection may extend beyond the
            // visible window.
            float fillX = Math.max(waveX, x1);
            float fillR = Math.min(waveX + waveW, x2);
            if (fillR > fillX) {
                ui.fill(fillX, waveY + 4.0F, fillR - fillX, WAVE_H - 8.0F, 6.0F, 0x30000000 | (accent & 0xFFFFFF));
            }

            drawWave(gfx, ui, pcm, selStart, selEnd, accent);

            // Centre line.
            float mid = waveY + WAVE_H / 2.0F;
            rect(gfx, ui, waveX + 6.0F, mid - 0.25F, waveX + waveW - 6.0F, mid + 0.25F, 0x26FFFFFF);

            // Selection handles.
            handle(gfx, ui, x1, waveY, WAVE_H, accent);
            handle(gfx, ui, x2, waveY, WAVE_H, accent);

            // Playhead.
            if (voice != null && voice.playing()) {
                // progress() is scaled by the selection width, so it is read as a fraction of the
                // trimmed part.
                float playX = xOf(selStart + voice.progress() * (selEnd - selStart));
                rect(gfx, ui, playX - 0.6F, waveY + 6.0F, playX + 0.6F, waveY + WAVE_H - 6.0F, 0xFFFFFFFF);
            }

            // Time axis.
            double span = viewEnd - viewStart;
            // Targets about six ticks. For a 3.6 s view, 3.6 / 6 = 0.6, which niceStep turns into
            // 0.5 s.
            double step = niceStep(span / 6.0);
            // The first tick is the first multiple of step at or after viewStart.
            double first = Math.ceil(viewStart / step) * step;
            for (double t = first; t <= viewEnd; t += step) {
                float tx = xOf(t);
                rect(gfx, ui, tx - 0.25F, waveY + WAVE_H - 7.0F, tx + 0.25F, waveY + WAVE_H - 3.0F, 0x55FFFFFF);
                ui.textMiddle(seconds(t, step), tx + 2.0F, waveY + WAVE_H + 7.0F, 7.0F, 0x80FFFFFF, Fonts.MEDIUM);
            }
        }

        // Readout row.
        float rowY = waveY + WAVE_H + 26.0F;
        readout(ui, waveX, rowY, "Start", String.format(Locale.ROOT, "%.2f s", sounds.trimStart()));
        readout(ui, waveX + 110.0F, rowY, "Length", String.format(Locale.ROOT, "%.2f s", sounds.trimLength()));
        readout(ui, waveX + 220.0F, rowY, "File", pcm == null ? "-" : String.format(Locale.ROOT, "%.1f s", pcm.seconds()));
        String tip = "Drag the handles  ·  scroll to zoom  ·  right-drag to pan  ·  space to play";
        ui.textMiddle(tip, x + W - 16.0F - ui.textWidth(tip, Fonts.MEDIUM, 8.0F), rowY, 8.0F, 0x80FFFFFF, Fonts.MEDIUM);

        // Buttons.
        float by = y + H - 38.0F;
        // Five buttons of 111.2 plus four 8-unit gaps come to 556 + 32 = 588, exactly waveW, so
        // the row lines up with the waveform.
        float bw = 111.2F;
        float bx = x + 16.0F;
        boolean playing = voice != null && voice.playing();
        button(ui, bx, by, bw, playing ? "Stop" : "Play", playing ? Icons.Icon.PAUSE : Icons.Icon.PLAY, this::togglePlay);
        button(ui, bx + bw + 8.0F, by, bw, "Zoom to trim", Icons.Icon.SEARCH, this::fitSelection);
        button(ui, bx + (bw + 8.0F) * 2.0F, by, bw, "Whole file", Icons.Icon.LAYOUT, this::showAll);
        button(ui, bx + (bw + 8.0F) * 3.0F, by, bw, "Other file", Icons.Icon.FOLDER, this::chooseFile);
        button(ui, bx + (bw + 8.0F) * 4.0F, by, bw, "Done", Icons.Icon.CHECK, this::onClose);

        ui.resetTransform();
    }

    private void drawWave(GuiGraphicsExtractor gfx, Ui ui, Pcm pcm, double selStart, double selEnd, int accent) {
        float barW = 1.25F;
        float gap = 0.0F;
        // One bar per 1.25 units across the inset width. For waveW 588: (588 - 12) / 1.25 = 460.8,
        // so 460 bars, never fewer than 8.
        int count = Math.max(8, (int) ((waveW - 12.0F) / (barW + gap)));
        if (peaks == null || peaks.length != count || peaksFrom != viewStart || peaksTo != viewEnd || peaksOf != pcm) {
            peaks = peaks(pcm, viewStart, viewEnd, count);
            peaksFrom = viewStart;
            peaksTo = viewEnd;
            peaksOf = pcm;
        }
        // Bars are normalised to the loudest one in view. The small floor avoids dividing by zero
        // on silence.
        float peak = 0.0001F;
        for (float value : peaks) {
            peak = Math.max(peak, value);
        }
        float mid = waveY + WAVE_H / 2.0F;
        float half = WAVE_H / 2.0F - 14.0F;
        for (int index = 0; index < count; index++) {
            float cx = waveX + 6.0F + index * (barW + gap);
            double t = viewStart + (viewEnd - viewStart) * (index + 0.5) / count;
            boolean inside = t >= selStart && t <= selEnd;
            // The 0.7 power lifts quiet parts relative to a linear scale, and the 0.5 minimum
            // keeps silent bars visible.
            float height = Math.max(0.5F, (float) Math.pow(peaks[index] / peak, 0.7) * half);
            rect(gfx, ui, cx, mid - height, cx + barW * 0.62F, mid + height,
                    inside ? accent : 0x59FFFFFF);
        }
    }

    /**
     * Each of the count buckets takes the largest absolute sample in its slice of the from–to
     * window, converted to sample indices through the rate.
     */
    private static float[] peaks(Pcm pcm, double from, double to, int count) {
        float[] data = pcm.samples();
        float[] out = new float[count];
        for (int index = 0; index < count; index++) {
            int i1 = (int) Math.max(0.0, (from + (to - from) * index / count) * pcm.rate());
            int i2 = (int) Math.min(data.length, (from + (to - from) * (index + 1) / count) * pcm.rate());
            float max = 0.0F;
            // Stride over long spans so a zoomed-out view stays cheap.
            int stride = Math.max(1, (i2 - i1) / 256);
            for (int i = i1; i < i2; i += stride) {
                max = Math.max(max, Math.abs(data[i]));
            }
            out[index] = max;
        }
        return out;
    }

    private void handle(GuiGraphicsExtractor gfx, Ui ui, float cx, float top, float height, int accent) {
        // Handles more than one unit outside the wave box are not drawn, since the selection may
        // lie partly off-screen.
        if (cx < waveX - 1.0F || cx > waveX + waveW + 1.0F) {
            return;
        }
        rect(gfx, ui, cx - 0.75F, top + 4.0F, cx + 0.75F, top + height - 4.0F, 0xFFFFFFFF);
        rect(gfx, ui, cx - 3.5F, top + 4.0F, cx + 3.5F, top + 12.0F, 0xFFFFFFFF);
        rect(gfx, ui, cx - 2.5F, top + 5.0F, cx + 2.5F, top + 11.0F, accent);
    }

    private static void readout(Ui ui, float x, float y, String label, String value) {
        ui.textMiddle(label, x, y, 8.0F, 0x80FFFFFF, Fonts.MEDIUM);
        ui.textMiddle(value, x + ui.textWidth(label, Fonts.MEDIUM, 8.0F) + 6.0F, y, 10.0F, 0xFFFFFFFF, Fonts.SEMIBOLD);
    }

    /**
     * Label precision follows the tick step: below 0.1 s two decimals, below 1 s one, otherwise
     * whole seconds.
     */
    private static String seconds(double value, double step) {
        return step < 0.1 ? String.format(Locale.ROOT, "%.2fs", value)
                : step < 1.0 ? String.format(Locale.ROOT, "%.1fs", value)
                : String.format(Locale.ROOT, "%.0fs", value);
    }

    private static double niceStep(double raw) {
        // Rounds to 1, 2, 5 or 10 times a power of ten. For raw 0.6: magnitude 0.1, norm 6, which
        // falls under 7.5 and gives 5, so the step is 0.5.
        double magnitude = Math.pow(10.0, Math.floor(Math.log10(Math.max(raw, 0.0001))));
        double norm = raw / magnitude;
        double nice = norm < 1.5 ? 1 : norm < 3.5 ? 2 : norm < 7.5 ? 5 : 10;
        return nice * magnitude;
    }

    private static void rect(GuiGraphicsExtractor gfx, Ui ui, float x1, float y1, float x2, float y2, int argb) {
        // Empty or inverted rectangles are skipped, so callers can pass clipped coordinates
        // without checking them.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        Draw2D.rect(gfx, ui.mapX(x1), ui.mapY(y1), ui.mapX(x2), ui.mapY(y2), argb);
    }

    private void button(Ui ui, float x, float y, float w, String label, Icons.Icon icon, Runnable action) {
        // The hover test reads the live cursor, divided by the window's GUI scale and uiScale, to
        // match the scaled layout coordinates.
        double mouseX = minecraft.mouseHandler.xpos() / minecraft.getWindow().getGuiScale() / uiScale;
        double mouseY = minecraft.mouseHandler.ypos() / minecraft.getWindow().getGuiScale() / uiScale;
        boolean hover = mouseX >= x && mouseY >= y && mouseX <= x + w && mouseY <= y + 22.0F;
        ui.fill(x, y, w, 22.0F, 11.0F, hover ? 0x40FFFFFF : 0x24FFFFFF);
        float contentW = 10.0F + 4.0F + ui.textWidth(label, Fonts.SEMIBOLD, 9.0F);
        float startX = x + (w - contentW) / 2.0F;
        Icons.draw(ui.graphics(), icon, ui.mapX(startX + 5.0F), ui.mapY(y + 11.0F), 10.0F * uiScale, 0xE6FFFFFF);
        ui.textMiddle(label, startX + 14.0F, y + 11.0F, 9.0F, 0xFFFFFFFF, Fonts.SEMIBOLD);
        buttons.add(new float[]{x, y, x + w, y + 22.0F});
        actions.add(action);
    }

    // --- Viewport ------------------------------------------------------------

    private float xOf(double seconds) {
        // Maps seconds to x with a 6-unit inset on each side. The max() guard keeps a zero-width
        // view from dividing by zero. timeAt is the inverse.
        return (float) (waveX + 6.0F + (seconds - viewStart) / Math.max(0.000001, viewEnd - viewStart) * (waveW - 12.0F));
    }

    private double timeAt(double mouseX) {
        return viewStart + (mouseX - waveX - 6.0) / (waveW - 12.0F) * (viewEnd - viewStart);
    }

    /**
     * The view spans three times the trim, at least 0.5 s and at most the file. For a 0.2 s trim
     * at 1.0 s in a 4 s file, the span is 0.6 around 1.1, giving 0.8–1.4.
     */
    private void fitSelection() {
        double length = sounds.trimLength();
        double span = Math.min(fileSeconds(), Math.max(0.5, length * 3.0));
        double center = sounds.trimStart() + length / 2.0;
        setView(center - span / 2.0, center + span / 2.0);
    }

    private void showAll() {
        setView(0.0, fileSeconds());
    }

    /**
     * Keeps the span between 0.05 s and the file length, then slides the window inside the file.
     * For a 2 s file, a request of -0.3..0.7 becomes 0..1.
     */
    private void setView(double newStart, double newEnd) {
        double length = fileSeconds();
        double span = Math.max(0.05, Math.min(length, newEnd - newStart));
        double start = Math.max(0.0, Math.min(length - span, newStart));
        viewStart = start;
        viewEnd = start + span;
    }

    private void setSelection(double newStart, double newLength) {
        double length = fileSeconds();
        // Length is clamped to MIN_LENGTH, the module's maximum trim and the file length, and the
        // start is pulled back so the selection ends inside the file.
        double span = Math.max(MIN_LENGTH, Math.min(sounds.maxTrimLength(), Math.min(length, newLength)));
        double start = Math.max(0.0, Math.min(length - span, newStart));
        sounds.setTrim(start, span);
    }

    // --- Actions -------------------------------------------------------------

    private void togglePlay() {
        if (voice != null && voice.playing()) {
            voice.stop();
            voice = null;
        } else {
            voice = sounds.previewTrim();
        }
    }

    private void chooseFile() {
        FilePicker.choose(sounds.fileSetting());
        viewEnd = -1.0;
    }

    // --- Input ---------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x() / uiScale;
        double my = event.y() / uiScale;

        // Buttons are checked first, using the rectangles from the last frame.
        for (int index = 0; index < buttons.size(); index++) {
            float[] rect = buttons.get(index);
            if (mx >= rect[0] && my >= rect[1] && mx <= rect[2] && my <= rect[3]) {
                UiSounds.tap();
                actions.get(index).run();
                return true;
            }
        }

        // Clicks outside the wave box, or with no sample, are still consumed without starting a
        // drag.
        if (pcm() == null || mx < waveX || mx > waveX + waveW || my < waveY || my > waveY + WAVE_H) {
            return true;
        }

        dragAnchor = mx;
        dragStart = sounds.trimStart();
        dragLength = sounds.trimLength();

        // The right button pans. dragStart is reused to hold the view start.
        if (event.button() == 3) {
            dragMode = 4;
            dragStart = viewStart;
            return true;
        }

        float startX = xOf(dragStart);
        float endX = xOf(dragStart + dragLength);
        // The start handle is tested before the end handle, so when both are within 5 units, as on
        // a very short selection, start wins.
        if (Math.abs(mx - startX) <= 5.0) {
            dragMode = 1;
        } else if (Math.abs(mx - endX) <= 5.0) {
            dragMode = 2;
        } else if (mx > startX && mx < endX) {
            dragMode = 3;
        } else {
            // Outside the selection: drop a new one at that point.
            double seconds = timeAt(mx);
            setSelection(seconds, dragLength);
            dragStart = sounds.trimStart();
            // After dropping a new selection at the clicked time, mode 2 lets the same drag set
            // its end.
            dragMode = 2;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double ignoredX, double ignoredY) {
        if (dragMode == 0) {
            return true;
        }
        double mx = event.x() / uiScale;
        // Pixel movement since the press, converted to seconds at the current zoom.
        double deltaSeconds = (mx - dragAnchor) / (waveW - 12.0F) * (viewEnd - viewStart);
        switch (dragMode) {
            case 1 -> {
                double end = dragStart + dragLength;
                // Keeps the end fixed while moving the start, holding the length between
                // MIN_LENGTH and the maximum trim.
                double start = Math.max(0.0, Math.min(end - MIN_LENGTH, dragStart + deltaSeconds));
                start = Math.max(start, end - sounds.maxTrimLength());
                setSelection(start, end - start);
            }
            // The end follows the absolute cursor time, not a delta, so it tracks the pointer even
            // after clamping.
            case 2 -> setSelection(dragStart, Math.max(MIN_LENGTH, timeAt(mx) - dragStart));
            case 3 -> setSelection(dragStart + deltaSeconds, dragLength);
            // Panning moves the view opposite to the drag and keeps its span.
            case 4 -> setView(dragStart - deltaSeconds, dragStart - deltaSeconds + (viewEnd - viewStart));
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Mode 2 always counts as a change: dropping a new selection resets dragStart to the new
        // start, so comparing the snapshot alone would miss it. Panning never restarts the
        // preview.
        boolean changed = dragMode != 0 && dragMode != 4
                && (sounds.trimStart() != dragStart || sounds.trimLength() != dragLength || dragMode == 2);
        dragMode = 0;
        if (changed) {
            if (voice != null) {
                voice.stop();
            }
            voice = sounds.previewTrim();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pcm() == null || scrollY == 0.0) {
            return true;
        }
        // Zooms about the time under the cursor, so that point stays put. For view 0..2 with the
        // anchor at 1 and scrolling up, the view becomes 0.2..1.8.
        double anchor = timeAt(mouseX / uiScale);
        double factor = scrollY > 0.0 ? 0.8 : 1.25;
        setView(anchor - (anchor - viewStart) * factor, anchor + (viewEnd - anchor) * factor);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41 || event.key() == 40) {
            onClose();
            return true;
        }
        if (event.key() == 44) {
            togglePlay();
            return true;
        }
        return super.keyPressed(event);
    }
}
