package nz.telnevio.client.gui.widget;

/**
 * The geometry and shared drawing surface one setting row is drawn against, in
 * either {@link Look#GLASS} or {@link Look#SIMPLE}.
 */
public final class SettingRow {

    /**
     * Rows draw in the glass look unless this is changed.
     */
    public Look look = Look.GLASS;
    public SettingHost host;
    public SettingsSession session;
    public String label = "";
    public boolean moduleKey;

    public float left;
    public float right;
    /** The clickable span of the row. */
    public float hitLeft;
    public float hitRight;
    public float y;
    public float h;
    /** Where the row's controls start, from the left. */
    public float controlX;
    /** The hosting panel's visible top edge. A row that scrolls partly past it
     *  has its hit region clipped there. */
    public float top = Float.NEGATIVE_INFINITY;
    /** The hosting panel's visible bottom edge, clipping hit regions the same way. */
    public float bottom = Float.POSITIVE_INFINITY;
    public float windowX;
    /** The setting panel's own width. */
    public float windowW;
    /** Whether the pointer is over this row. */
    public boolean hovered;

    /** The first handler registered through {@link #hit}. */
    public MenuCanvas.Handler primary;

    public MenuCanvas canvas() { return host.canvas(); }

    public float cy() { return y + h / 2f; }

    /**
     * Registers a hit region from {@code hx} to {@code hr}, clipped vertically to
     * the panel's visible edges.
     */
    public void hit(float hx, float hr, MenuCanvas.Handler handler) {
        float cy = Math.max(y, top);
        float cb = Math.min(y + h, bottom);
        // The handler is recorded even when the region is clipped away entirely, so a row scrolled
        // out of view still has a primary.
        if (primary == null) primary = handler;
        // A row fully outside the visible edges registers no region.
        if (cb > cy) {
            canvas().hit(hx, cy, hr - hx, cb - cy, handler);
        }
    }

    /** Whether the pointer is over this row's visible body between {@code hx} and {@code hr}. */
    public boolean over(float hx, float hr) {
        float cy = Math.max(y, top);
        float cb = Math.min(y + h, bottom);
        MenuCanvas c = canvas();
        // The half-open bounds stop two adjacent rows from both claiming a pointer on their shared
        // edge.
        return cb > cy && c.mouseX() >= hx && c.mouseX() < hr
                && c.mouseY() >= cy && c.mouseY() < cb;
    }
}
