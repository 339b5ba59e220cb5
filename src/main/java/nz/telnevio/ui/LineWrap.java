package nz.telnevio.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Word-wrapping for pixel-width text.
 * <p>
 * In {@link #editable} every line is a span of the source — wrapping never alters a character, so
 * the true text is exact however it is broken.
 */
public final class LineWrap {

    /**
     * @param text  the visible line, exactly spanning the source
     * @param start the source offset its first character sits at
     * @param end   the source offset just past its last character
     */
    public record Line(String text, int start, int end) {
        /** Whether this line holds the caret at {@code offset}. A line owns only its own span — the
         * line after it may start at that offset, and it must not WIN the tie, or the caret shows
         * on the next line. Only the last line also owns its end offset. */
        boolean holds(int offset, boolean last) {
            // With lines [0,5) and [5,10) from a mid-word break, offset 5 belongs to the second
            // line. An offset in a consumed gap belongs to no line, and lineOf's fallback resolves
            // it.
            return offset >= start && (offset < end || (last && offset == end));
        }
    }

    private LineWrap() {}

    /**
     * Greedy word-wrap for prose — breaks only on spaces, so every word reads as typed. An
     * overlong word stays on a line of its own, which is why {@link #editable} BREAKS it instead.
     */
    public static List<String> prose(String text, ToDoubleFunction<String> measure, double maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Runs of spaces yield empty words, which still take part in the wrap. An empty text
        // yields no lines.
        for (String word : text.split(" ")) {
            String probe = line.isEmpty() ? word : line + " " + word;
            // The first word on a line is taken whatever its width, so no emitted line is empty.
            if (line.isEmpty() || measure.applyAsDouble(probe) <= maxWidth) line = new StringBuilder(probe);
            else {
                lines.add(line.toString());
                line = new StringBuilder(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Wrap for an EDITABLE buffer. Every source paragraph is wrapped independently, so a blank line
     * survives as a line of its own and is reachable by the caret. Words break only when no space
     * break fits, and then at the last character that fits, advancing at least one per line so
     * nothing can stall.
     */
    public static List<Line> editable(String text, ToDoubleFunction<String> measure, double maxWidth) {
        ArrayList<Line> out = new ArrayList<>();
        int start = 0;
        while (true) {
            // The newline char itself belongs to no line. A trailing newline yields a final empty
            // paragraph, so the caret after it still has a line, and an empty text yields one
            // empty line.
            int newline = text.indexOf('\n', start);
            boolean last = newline < 0;
            if (last) newline = text.length();
            wrapParagraph(text, start, newline, measure, maxWidth, out);
            if (last) break;
            start = newline + 1;
        }
        return out;
    }

    private static void wrapParagraph(String text, int from, int to, ToDoubleFunction<String> measure,
            double maxWidth, List<Line> out) {
        // An empty paragraph still owns a line.
        if (from == to) {
            out.add(new Line("", from, to));
            return;
        }
        int lineStart = from;
        int end = from; // exclusive end of the content that fits on the current line
        for (int word = from; word <= to; ) {
            int space = text.indexOf(' ', word);
            // next is the end of the current word, bounded by the paragraph end.
            int next = space < 0 || space > to ? to : space;
            // Measures from the line start through this word, so the words and spaces before it
            // count.
            if (measure.applyAsDouble(text.substring(lineStart, next)) <= maxWidth) {
                end = next;
            } else {
                // Emit what fit, ending at the last word boundary; the space after it is skipped.
                if (end > lineStart) {
                    out.add(new Line(text.substring(lineStart, end), lineStart, end));
                    // Skips the one space after the break.
                    lineStart = end + 1;
                }
                lineStart = Math.max(lineStart, word); // a word that alone overflows still advances
                // That word alone is wider than the line — break it mid-word.
                for (int index = word; index < next; index++) {
                    // index > lineStart keeps at least one char per line, even when a single char
                    // is wider than maxWidth.
                    if (measure.applyAsDouble(text.substring(lineStart, index + 1)) > maxWidth && index > lineStart) {
                        out.add(new Line(text.substring(lineStart, index), lineStart, index));
                        lineStart = index;
                    }
                }
                // The rest of the broken word stays open on the current line, so following words
                // can join it.
                end = next;
            }
            if (next >= to) break;
            word = next + 1;
        }
        // The remainder is always emitted as the paragraph's last line.
        out.add(new Line(text.substring(lineStart, end), lineStart, end));
    }

    /** The index of the wrapped line holding source {@code offset}. */
    public static int lineOf(List<Line> lines, int offset) {
        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).holds(offset, index == lines.size() - 1)) return index;
        }
        // Offsets in a gap, such as a consumed space or newline, go to the last line that starts
        // at or before them.
        for (int index = lines.size() - 1; index >= 0; index--) if (offset >= lines.get(index).start()) return index;
        // Reached for an offset before the first line, giving the last line, or for an empty list,
        // giving 0.
        return Math.max(0, lines.size() - 1);
    }

    /**
     * The offset a one-line field begins its slice at so that the text up to the caret fits.
     * Every drawn caret and selection must measure from THIS origin.
     */
    public static int visibleStart(String text, int caret, ToDoubleFunction<String> measure, double maxWidth) {
        if (measure.applyAsDouble(text) <= maxWidth) return 0;
        // Advances one char at a time, measuring each candidate, until the text from start to the
        // caret fits.
        int start = 0;
        while (start < caret && measure.applyAsDouble(text.substring(start, caret)) > maxWidth) start++;
        return start;
    }

    /** Move the caret one wrapped line up-or-down, keeping its visual column. */
    public static int moveVertically(List<Line> lines, int caret, int delta, ToDoubleFunction<String> measure) {
        int row = lineOf(lines, caret);
        int target = row + delta;
        // Moving above the first line goes to offset 0; moving below the last goes to its end.
        if (target < 0) return 0;
        if (target >= lines.size()) return lines.get(lines.size() - 1).end();
        Line from = lines.get(row);
        // Clamp to the line's text, so the measured span never runs past what the line shows.
        int within = Math.max(0, Math.min(from.text().length(), caret - from.start()));
        // The column is a pixel x, so it carries across lines whose chars differ in width.
        double column = measure.applyAsDouble(from.text().substring(0, within));
        Line to = lines.get(target);
        int index = indexAt(to.text(), column, measure);
        // A mid-word break shares its end with the next line's start, which that line owns, so
        // the caret stays before the last char to remain on the target line.
        if (index > 0 && target < lines.size() - 1 && to.start() + index == lines.get(target + 1).start()) index--;
        return to.start() + index;
    }

    /** The index a one-line span breaks at, given the pixel x measured from its left edge. */
    public static int indexAt(String text, double x, ToDoubleFunction<String> measure) {
        if (x <= 0 || text.isEmpty()) return 0;
        double previous = 0;
        for (int index = 1; index <= text.length(); index++) {
            double width = measure.applyAsDouble(text.substring(0, index));
            // Snaps to the nearer boundary, with ties going right. For a first char 10 wide, x 4
            // gives 0 and x 5 gives 1.
            if (width >= x) return x - previous < width - x ? index - 1 : index;
            previous = width;
        }
        // An x beyond the whole text lands at its end.
        return text.length();
    }
}
