package nz.telnevio.ui;

import java.util.function.ToDoubleFunction;

/**
 * Which slice of a one-line text a bordered field can show while editing — the caret must stay in
 * frame and the true text must stay EXACT. The windowed string's characters map 1:1 to the source
 * (its marks are only prepended/appended), and {@link #sourceIndex} inverts the mapping so a caret
 * read out of the display lands on the real document.
 */
public final class FieldView {

    public static final String ELLIPSIS = "…";

    /**
     * Remembered between follow calls; this is what makes the window linger. top does the same for
     * firstLine.
     */
    private int start;
    private int top;

    /** A window onto {@code text}: the visible slice, the caret inside it, and where it begins. */
    public record Window(String text, int caret, int from) {
        /** The caret position re-expressed against the SOURCE text. */
        public int sourceIndex(int local) {
            // The leading mark is one char with no source char behind it, so it is subtracted, and
            // a caret on the mark clamps to from. With from 10 and text "…xyz", local 2 maps to
            // 11.
            int lead = text.startsWith(ELLIPSIS) && from > 0 ? 1 : 0;
            return from + Math.max(0, local - lead);
        }
    }

    /** Drop the remembered scroll — call when the field binds to a different buffer. */
    public void reset() {
        start = 0;
        top = 0;
    }

    /**
     * The window that keeps {@code caret} visible within {@code limit}, LINGERING where it last was:
     * the caret moves, the picture does not, until it reaches an edge. {@code measure} is whatever
     * the host renders with, so the fit test is the truth rather than an estimate.
     */
    public Window follow(String text, int caret, ToDoubleFunction<String> measure, double limit) {
        final String GAP = ELLIPSIS;
        int length = text.length();
        // Out-of-range carets are clamped into [0, length].
        int cursor = Math.max(0, Math.min(length, caret));
        if (measure.applyAsDouble(text) <= limit) {
            // Resetting here makes the next overflow start from the left edge.
            start = 0; // It all fits.
            return new Window(text, cursor, 0);
        }
        // Keep the remembered start within the text.
        if (start > length) start = length;
        if (cursor < start) {
            // The caret moved left of the window: back up a few characters past it so the view
            // moves in one step rather than one character at a time.
            start = Math.max(0, cursor - 4);
        }
        // Room for a trailing mark is reserved only when text remains after the caret.
        String tail = cursor < length ? GAP : "";
        while (start < cursor && measure.applyAsDouble(lead(start) + text.substring(start, cursor) + tail) > limit) start++;

        String front = lead(start);
        int end = length;
        String rear = "";
        // If everything from start on fits after the lead, end stays at length and no trailing
        // mark is drawn.
        if (measure.applyAsDouble(front + text.substring(start)) > limit) {
            // Otherwise the slice grows right from the caret, one char at a time, while it still
            // fits with a trailing mark.
            end = cursor;
            while (end < length && measure.applyAsDouble(front + text.substring(start, end + 1) + GAP) <= limit) end++;
            rear = end < length ? GAP : "";
        }
        String slice = text.substring(start, end);
        // The caret is shifted by the lead mark's length, which is 0 or 1.
        return new Window(front + slice + rear, front.length() + cursor - start, start);
    }

    private static String lead(int start) {
        return start > 0 ? ELLIPSIS : "";
    }

    /**
     * The first VISIBLE line of a scrolling text box, following {@code line} — the caret has to stay
     * in frame. Only crossing an edge moves the frame, so a caret wandering inside the box never
     * drags the text with it.
     */
    public int firstLine(int lineCount, int visible, int line) {
        // A non-positive visible count is treated as one row.
        int rows = Math.max(1, visible);
        if (line < top) top = line;
        else if (line >= top + rows) top = line - rows + 1;
        // Clamped so the box never scrolls past the last full page: 10 lines in 4 rows allow top 0
        // to 6. When line lies beyond lineCount, this clamp wins over keeping line in frame.
        top = Math.max(0, Math.min(top, Math.max(0, lineCount - rows)));
        return top;
    }
}
