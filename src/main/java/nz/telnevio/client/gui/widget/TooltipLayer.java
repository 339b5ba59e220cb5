package nz.telnevio.client.gui.widget;

import java.util.List;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Ui;

public final class TooltipLayer {
    private Object hoverKey;
    private Object shownKey;
    private String hoverTitle;
    private String hoverText;
    private double hoverSince;

    // Tooltip box follow-behaviour: eased toward the hovered target, so it
    // glides between rows instead of jumping. tipX is the smoothed top-left.
    private float tipX = Float.MIN_VALUE, tipY;
    private double tipBorn, tipSeen;
    // When set, the box places its RIGHT edge at this absolute X and its TOP at
    // tipAnchorY instead of the cursor-offset placement. Absent an anchor, the
    // box follows the cursor.
    private float tipAnchorX = Float.NaN, tipAnchorY;

    void beginFrame() {
        hoverKey = null;
        // hoverKey is cleared every frame, so a widget that stops calling hover() hides the
        // tooltip.
        tipAnchorX = Float.NaN;          // anchor is per-frame; a widget re-claims it each draw
    }

    public void hover(final Object key, final String title, final String body) {
        this.hoverKey = key;
        this.hoverTitle = title;
        this.hoverText = body;
    }

    /** Anchor the tooltip by its top-right corner: right edge at
     *  {@code rightX}, top at {@code topY} (design px). */
    public void anchorAt(final float rightX, final float topY) {
        this.tipAnchorX = rightX;
        this.tipAnchorY = topY;
    }

    /** After a half-second hover, draw the title and wrapped text in a panel
     *  beside the cursor (or at the anchor), easing between positions and
     *  popping in when it first appears. Nothing is drawn while an overlay is open. */
    public void draw(final MenuCanvas canvas, final boolean overlayOpen) {
        final double now = canvas.time();
        // Keys are compared by identity. Any change restarts the half-second delay and forces a
        // fresh snap.
        if (hoverKey != shownKey) {
            shownKey = hoverKey;
            hoverSince = now;
            tipX = Float.MIN_VALUE;          // snap fresh on new target
        }
        if (hoverKey == null || hoverText == null || hoverText.isBlank()
                || now - hoverSince < 0.5 || overlayOpen) return;
        final List<String> lines = canvas.wrap(hoverText.trim(), 170, 8);
        float w = canvas.tw(hoverTitle, Fonts.SEMIBOLD, 9);
        for (String line : lines) w = Math.max(w, canvas.tw(line, Fonts.MEDIUM, 8));
        w += 14;
        // 18 px for the title and padding, plus 10 px per wrapped line.
        final float hgt = 18 + lines.size() * 10;
        float tx = Float.isNaN(tipAnchorX) ? (float) canvas.mouseX() + 10 : tipAnchorX - w;
        float ty = Float.isNaN(tipAnchorX) ? (float) canvas.mouseY() + 12 : tipAnchorY;
        // On overflow the box flips to the other side of the cursor; this uses the mouse position
        // even when anchored.
        if (tx + w > canvas.designW() - 4) tx = (float) canvas.mouseX() - w - 8;
        if (ty + hgt > canvas.designH() - 4) ty = (float) canvas.mouseY() - hgt - 6;
        // ease the box toward the new target — but snap when it has not been
        // drawn for a moment (first frame, or after a gap), so it never eases in
        // from a stale position.
        if (tipX == Float.MIN_VALUE || now - tipSeen > 0.25) {
            tipX = tx;
            tipY = ty;
            tipBorn = now;                   // open-pop starts fresh for each new target
        }
        // Frame-rate independent easing with the step capped at 0.1 s, so k is at most about 0.50.
        // At 60 fps k is about 0.11.
        final float k = 1f - (float) Math.exp(-7 * Math.min(0.1, now - tipSeen));
        tipSeen = now;
        tipX += (tx - tipX) * k;
        tipY += (ty - tipY) * k;
        final float t = Math.min(1f, (float) (now - tipBorn) / 0.22f);
        final float eased = 1f - (1 - t) * (1 - t) * (1 - t);
        // Cubic ease-out over 0.22 s: the panel grows from 96.5% to full size about its centre
        // while opacity rises from 0.72 to 1.
        final float pop = 0.965f + 0.035f * eased;
        final float opacity = Math.min(1f, 0.72f + 0.28f * eased);
        canvas.goldPanel(tipX + w / 2 - w * pop / 2, tipY + hgt / 2 - hgt * pop / 2,
                w * pop, hgt * pop, 0.96f * opacity);
        canvas.text(hoverTitle, tipX + 7, tipY + 9, 9, Ui.white(opacity), Fonts.SEMIBOLD);
        for (int i = 0; i < lines.size(); i++)
            canvas.text(lines.get(i), tipX + 7, tipY + 19 + i * 10, 8,
                    (Math.round(204 * opacity) << 24) | 0xFFFFFF, Fonts.MEDIUM);
    }

}
