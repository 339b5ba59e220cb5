package nz.telnevio.client.gui.title;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/**
 * The shared glass list panel of the title screens: a header with title-bar buttons, a scroll
 * viewport with clipped, staggered, hover-highlighted rows, a scrollbar, a footer button row
 * (Edit / Delete / Play) and a hint line.
 *
 * <p>The panel is content-agnostic - a {@link PanelContent} supplies rows, labels and actions.
 * Row hover and selected tints are eased glows, and a panel swap plays a short content fade-in
 * plus a staggered row reveal.</p>
 */
public final class ListPanel {
    /**
     * With SIDE_W at 214 the panel's left edge sits at 30 + 214 + 26 = 270.
     */
    private static final float SIDE_X = 30f;
    private static final float SIDE_W = 232f - 18f;
    private static final float PANEL_GAP = 26f;
    private static final float BOTTOM_INSET = 56f;
    private static final int HEADER_H = 64;
    private static final int FOOTER_H = 58;
    private static final int ROW_H = 50;
    private static final int ROW_GAP = 6;
    private static final int LIST_PAD = 3;
    private static final long DOUBLE_CLICK_MS = 350L;

    private final TitleCanvas canvas;

    /** Smoothed scroll position; its target is {@link #scrollTarget}. */
    private final Spring scroll = new Spring(0d, 260d, 30d);
    private double scrollTarget;
    /** The selected row, or -1. */
    private int selected = -1;
    private long lastClickTime;
    private int lastClickRow = -1;
    /** The {@code canvas.time()} of the last panel swap, for the content cross-fade. */
    private double swappedAt = -100d;

    public ListPanel(TitleCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The target is copied in only when the spring is fetched, so callers should step the spring
     * through this method.
     */
    public Spring scrollSpring() {
        this.scroll.target = this.scrollTarget;
        return this.scroll;
    }

    /** Clears selection and scroll; {@code swapped} restarts the content fade-in. */
    public void reset(boolean swapped) {
        if (swapped) this.swappedAt = this.canvas.time();
        this.selected = -1;
        this.scrollTarget = 0d;
        // Snapping rather than retargeting keeps new content from scrolling up from the old
        // position.
        this.scroll.snap(0d);
    }

    public int selected() {
        return this.selected;
    }

    public void select(int row) {
        this.selected = row;
    }

    public void scrolled(double clicks) {
        // One wheel click moves 40 px, and a positive click scrolls up. The target can leave the
        // range here; draw clamps it.
        this.scrollTarget -= clicks * 40d;
    }

    /**
     * Key codes: 81 Down, 82 Up, 40 Enter, 88 keypad Enter, 76 Delete, 62 F5.
     *
     * @return true if the key press was handled as a list key (Down / Up / Enter / Del / F5)
     */
    public boolean key(int keyCode, PanelContent content) {
        int rows = content.rows();
        // From no selection (-1), both Down and Up land on row 0. Down stops at the last row.
        if (keyCode == 81 && rows > 0) {
            this.selected = Math.min(rows - 1, this.selected + 1);
            return true;
        }
        if (keyCode == 82 && rows > 0) {
            this.selected = Math.max(0, this.selected - 1);
            return true;
        }
        if ((keyCode == 40 || keyCode == 88) && this.selected >= 0 && this.selected < rows) {
            content.activate(this.selected);
            return true;
        }
        if (keyCode == 76 && this.selected >= 0 && this.selected < rows) {
            // The selection is cleared only when the content calls back, which may happen after
            // the delete finishes.
            content.delete(this.selected, () -> this.selected = -1);
            return true;
        }
        if (keyCode == 62 && content.refreshable()) {
            content.load();
            return true;
        }
        // Unhandled keys return false, so the caller can route them elsewhere.
        return false;
    }

    private float panelX(final float screenW) {
        // The panel starts PANEL_GAP right of the sidebar.
        return SIDE_X + SIDE_W + PANEL_GAP;
    }

    /** Paints the panel; {@code progress} is the swap transition (0..1). */
    public void draw(final Ui ui, final GuiGraphicsExtractor g, final float screenW, final float screenH, final float progress, final PanelContent content) {
        final float e = TitleCanvas.ease(progress);
        // The panel slides in from 60 px to the right as the swap eases to 1.
        final float pX = this.panelX(screenW) + (1f - e) * 60f;
        final float pY = 28f;
        final float pW = screenW - this.panelX(screenW) - SIDE_X;
        final float pH = screenH - BOTTOM_INSET;

        ui.alpha(e);
        ui.glass(pX, pY, pW, pH, 20f);
        ui.fill(pX, pY, pW, pH, 20f, 0xB00E1014);
        ui.ring(pX, pY, pW, pH, 20f, 1f, 0x1FFFFFFF);
        // Gives the whole panel an empty-action hit region, even where no control sits.
        this.canvas.hit(pX, pY, pX + pW, pY + pH, () -> { }, false);

        // Content cross-fade on swap, then the body stagger completes just after ~0.55 s.
        final float contentFade = TitleCanvas.clamp((float) ((this.canvas.time() - this.swappedAt) / 0.30d));
        final float cEase = e * TitleCanvas.ease(contentFade);
        final float cRise = (1f - TitleCanvas.ease(contentFade)) * 6f;
        // Row 0 reveals while le goes from 0.30 to 0.80, and each later row starts 0.04 later.
        final float le = Math.min(progress, TitleCanvas.clamp((float) ((this.canvas.time() - this.swappedAt) / 0.55d)));

        // Header. Every content paint in this method uses {@code cEase} from here on.
        ui.alpha(cEase);
        this.canvas.label(content.title(), pX + 22f, pY + 26f + cRise, 17f, 0xFFFFFFFF, Fonts.SEMIBOLD);
        this.canvas.label(content.subtitle(), pX + 22f, pY + 44f + cRise, 9f, 0x8CFFFFFF, Fonts.MEDIUM);
        float btnX = pX + pW - 20f;
        for (final PanelContent.HeaderAction action : content.headerActions()) {
            float bw = 33f + ui.textWidth(action.label(), Fonts.SEMIBOLD, 9.5f);
            // Header buttons pack leftwards from 20 px inside the right edge. Each is 33 px plus
            // the label width, with 8 px gaps.
            btnX -= bw;
            this.pillButton(ui, g, btnX, pY + 20f, bw, 26f, action.label(), action.icon(), action.action(), action.accent());
            btnX -= 8f;
        }

        // Viewport.
        final float vX = pX + 14f;
        final float vY = pY + HEADER_H;
        final float vW = pW - 28f;
        final float vH = pH - HEADER_H - FOOTER_H;
        final int rows = content.rows();
        // For example, 10 rows give 10 * 56 + 4 = 564. With screenH 540, vH = 484 - 64 - 58 = 362,
        // so maxScroll is 202.
        final float contentH = rows * (ROW_H + ROW_GAP) + 4f;
        final double maxScroll = Math.max(0f, contentH - vH);
        // Clamped on every paint, because the row count can change and scrolled() is unbounded.
        this.scrollTarget = Math.max(0d, Math.min(maxScroll, this.scrollTarget));
        // The spring animates the rendered value; clamp it to the current scroll range.
        final float scrollY = (float) Math.max(0d, Math.min(maxScroll, this.scroll.x));

        ui.clip(vX - 2f, vY, vX + vW + 2f, vY + vH, true);
        if (rows == 0) {
            final String empty = content.emptyText();
            this.canvas.label(empty, vX + (vW - ui.textWidth(empty, Fonts.MEDIUM, 10f)) / 2f, vY + 60f, 10f, 0x8CFFFFFF, Fonts.MEDIUM);
        }
        for (int i = 0; i < rows; i++) {
            final float rowY = vY + LIST_PAD + i * (ROW_H + ROW_GAP) - scrollY;
            // Rows entirely outside the viewport are neither painted nor given a hit region, so
            // they can't be clicked.
            if (rowY + ROW_H < vY || rowY > vY + vH) continue;
            final float reveal = le >= 1f ? 1f : TitleCanvas.ease(TitleCanvas.clamp((le - 0.30f - i * 0.04f) / 0.50f));
            ui.alpha(cEase * reveal);
            final float slide = (1f - reveal) * 8f;
            final float y = rowY + slide;
            // Hover and hit areas are cut to the viewport, so a row partly under the header or
            // footer takes no clicks there.
            final boolean hovered = this.canvas.over(vX, Math.max(y, vY), vX + vW, Math.min(y + ROW_H, vY + vH));
            final boolean sel = i == this.selected;
            final String id = content.rowKey(i);
            // Glows are keyed by rowKey, not by index, so the eased state follows the row's
            // identity.
            final float rowHover = this.canvas.glow(id, hovered);
            final float rowSelected = this.canvas.glow(id + ":selected", sel);
            ui.fill(vX, y, vW, ROW_H, 12f,
                    TitleCanvas.mix(TitleCanvas.mix(0x0FFFFFFF, 0x1FFFFFFF, rowHover),
                            Theme.withAlpha(this.canvas.accent(), 46), rowSelected));
            // Skips a ring that would be practically invisible while the selected glow fades out.
            if (rowSelected > 0.01f) {
                ui.ring(vX, y, vW, ROW_H, 12f, 1f, TitleCanvas.fade(Theme.withAlpha(this.canvas.accent(), 140), rowSelected));
            }
            content.drawRow(ui, g, i, vX, y, vW, ROW_H, cEase * reveal);
            final int row = i;
            this.canvas.rowHits().put(row, this.canvas.hit(vX, Math.max(y, vY), vX + vW, Math.min(y + ROW_H, vY + vH),
                    () -> this.clickRow(row, content)));
        }
        ui.unclip();

        // Scrollbar.
        ui.alpha(cEase);
        if (maxScroll > 0d) {
            // The thumb is scaled by the visible share, with a 24 px minimum. For example, 354 *
            // 362 / 564 is about 227.
            final float tH = Math.max(24f, (vH - 8f) * vH / contentH);
            final float tY = vY + 4f + (float) (scrollY / maxScroll) * (vH - 8f - tH);
            ui.fill(vX + vW + 4f, tY, 3f, tH, 1.5f, 0x40FFFFFF);
        }

        // Footer: (Edit) [Delete] [▶ Play], laid out from the right edge; enabled only with a selected row.
        final float fY = pY + pH - FOOTER_H + 14f;
        // The upper bound matters because rows can shrink after delete or reload while the
        // selection stays.
        final boolean selOk = this.selected >= 0 && this.selected < rows;
        float primaryRight = pX + pW - 20f;
        final String primary = content.primaryLabel();
        final float pbw = 38f + ui.textWidth(primary, Fonts.SEMIBOLD, 10.5f);
        final float pbx = primaryRight - pbw;
        this.primaryButton(ui, g, pbx, fY, pbw, 30f, primary, Icons.Icon.PLAY, selOk, () -> content.activate(this.selected));

        // Delete sits 10 px left of the primary button, and Edit sits 8 px left of Delete.
        float delRight = pbx - 10f;
        final float delW = 33f + ui.textWidth("Delete", Fonts.SEMIBOLD, 9.5f);
        final float delX = delRight - delW;
        this.pillButtonState(ui, g, delX, fY + 2f, delW, 26f, "Delete", Icons.Icon.TRASH, selOk, () -> content.delete(this.selected, () -> this.selected = -1), false);

        float editRight = delX - 8f;
        final float editW = 33f + ui.textWidth("Edit", Fonts.SEMIBOLD, 9.5f);
        this.pillButtonState(ui, g, editRight - editW, fY + 2f, editW, 26f, "Edit", Icons.Icon.PENCIL, selOk, () -> content.edit(this.selected), false);

        this.canvas.label(content.hint(), pX + 22f, fY + 15f, 8.5f, 0x66_FFFFFF, Fonts.MEDIUM);
        ui.alpha(1f);
    }

    /** A title-bar button: a frosted pill, accent-tinted when {@code accent}. Header buttons are always enabled. */
    private void pillButton(final Ui ui, final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h, final String label, final Icons.Icon icon, final Runnable action, final boolean accent) {
        this.pillButtonState(ui, g, x, y, w, h, label, icon, true, action, accent);
    }

    /** A pill button that dims and ignores clicks while {@code on} is false. */
    private void pillButtonState(final Ui ui, final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h, final String label, final Icons.Icon icon, final boolean on, final Runnable action, final boolean accent) {
        final float s = this.canvas.s();
        final boolean hovered = on && this.canvas.over(x, y, x + w, y + h);
        // Hover, enabled and press state and the stored centre are keyed by label, so buttons with
        // equal labels share them.
        final float hover = this.canvas.glow(label, hovered);
        final float enabled = this.canvas.glow(label + ":enabled", on);
        final float off = this.canvas.pressed(label);
        // The press offset insets every side and the radius, which keeps the pill shape while it
        // shrinks.
        ui.fill(x + off, y + off, w - off * 2f, h - off * 2f, h / 2f - off,
                TitleCanvas.mix(accent ? Theme.withAlpha(this.canvas.accent(), 51) : 0x1AFFFFFF,
                        accent ? Theme.withAlpha(this.canvas.accent(), 85) : 0x33FFFFFF, hover));
        final int fg = TitleCanvas.mix(0x4DFFFFFF, TitleCanvas.mix(0xE0FFFFFF, 0xFFFFFFFF, hover), enabled);
        // Icons draw through g, not ui, so they take scaled coordinates and have the current ui
        // alpha folded into their colour.
        Icons.draw(g, icon, (x + 14f) * s, (y + h / 2f) * s, 11f * s, TitleCanvas.fade(fg, ui.alpha()));
        this.canvas.label(label, x + 24f, y + h / 2f, 9.5f, fg, Fonts.SEMIBOLD);
        if (on) this.canvas.hit(x, y, x + w, y + h, () -> this.canvas.press(label, action));
        this.canvas.buttonCentres().put(label, new float[]{x + w / 2f, y + h / 2f});
    }

    /** The panel's primary action: accent-filled. */
    private void primaryButton(final Ui ui, final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h, final String label, final Icons.Icon icon, final boolean on, final Runnable action) {
        final float s = this.canvas.s();
        final boolean hovered = on && this.canvas.over(x, y, x + w, y + h);
        final int accent = Theme.rgb(this.canvas.accent());
        final float hover = this.canvas.glow(label, hovered);
        final float enabled = this.canvas.glow(label + ":enabled", on);
        final float off = this.canvas.pressed(label);
        // Fill alpha runs from 217 when idle to 242 when fully hovered.
        final int alpha = Math.round(217f + 25f * hover);
        ui.fill(x + off, y + off, w - off * 2f, h - off * 2f, h / 2f - off, TitleCanvas.mix(0x1AFFFFFF, (alpha << 24) | accent, enabled));
        final int fg = TitleCanvas.mix(0x4DFFFFFF, 0xFF15110A, enabled);
        Icons.draw(g, icon, (x + 16f) * s, (y + h / 2f) * s, 11f * s, TitleCanvas.fade(fg, ui.alpha()));
        this.canvas.label(label, x + 27f, y + h / 2f, 10.5f, fg, Fonts.SEMIBOLD);
        if (on) this.canvas.hit(x, y, x + w, y + h, () -> this.canvas.press(label, action));
    }

    private void clickRow(final int row, final PanelContent content) {
        final long now = System.currentTimeMillis();
        // Every click restarts the 350 ms window, so a quick third click on the same row activates
        // it again.
        final boolean doubleClick = row == this.lastClickRow && now - this.lastClickTime < DOUBLE_CLICK_MS;
        this.lastClickRow = row;
        this.lastClickTime = now;
        this.selected = row;
        if (doubleClick) content.activate(row);
    }
}
