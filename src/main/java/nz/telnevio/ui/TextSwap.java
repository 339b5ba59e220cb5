package nz.telnevio.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A text with some ranges replaced for display, and the mapping of positions between the
 * original text and the text shown.
 */
public final class TextSwap {

    /** What sits between {@code start} and {@code end} shows as {@code with} instead. */
    public record Edit(int start, int end, String with) {}

    private final String original;
    private final String text;

    // The edits, in order of where they start. at[i] sits where edits[i]'s replacement shows.
    private final Edit[] edits;
    private final int[] at;

    /**
     * Precondition: edits are sorted by start and do not overlap, or the appends below would run
     * backwards.
     */
    private TextSwap(String original, List<Edit> accepted) {
        this.original = original;
        this.edits = accepted.toArray(new Edit[0]);
        this.at = new int[edits.length];

        StringBuilder built = new StringBuilder(original.length() + 16);
        int cursor = 0;
        for (int i = 0; i < edits.length; i++) {
            Edit edit = edits[i];
            built.append(original, cursor, edit.start());
            // Records where this replacement starts in the shown text.
            at[i] = built.length();
            built.append(edit.with());
            cursor = edit.end();
        }
        built.append(original, cursor, original.length());
        this.text = built.toString();
    }

    /**
     * The swaps to draw over this text, or null when there are none. Edits overlapping an
     * earlier one are dropped, and so is an edit that changes nothing.
     */
    public static TextSwap of(String original, List<Edit> edits) {
        // Null rather than an empty swap, so callers can draw the plain text.
        if (original == null || edits == null || edits.isEmpty()) return null;

        List<Edit> accepted = new ArrayList<>(edits.size());
        for (Edit edit : edits) {
            if (edit == null || edit.with() == null) continue;
            // Empty, reversed and out-of-range edits are dropped.
            if (edit.start() < 0 || edit.end() > original.length() || edit.start() >= edit.end()) continue;
            if (original.substring(edit.start(), edit.end()).equals(edit.with())) continue;
            // Overlap is checked in input order, so the earlier-listed edit wins even when the
            // later one starts first.
            if (overlaps(edit, accepted)) continue;
            accepted.add(edit);
        }
        if (accepted.isEmpty()) return null;

        // Sorted only after filtering, because the overlap test does not need order but the
        // constructor does.
        accepted.sort(Comparator.comparingInt(Edit::start));
        return new TextSwap(original, accepted);
    }

    private static boolean overlaps(Edit edit, List<Edit> accepted) {
        for (Edit other : accepted) {
            // Ranges are half-open, so [0,3) and [3,5) do not overlap.
            if (edit.start() < other.end() && other.start() < edit.end()) return true;
        }
        return false;
    }

    /** Every non-overlapping occurrence of {@code phrase} in {@code source}, each shown as {@code with}. */
    public static List<Edit> occurrences(String source, String phrase, String with) {
        List<Edit> found = new ArrayList<>(1);
        if (source == null || phrase == null || phrase.isEmpty()) return found;

        int at = source.indexOf(phrase);
        while (at >= 0) {
            found.add(new Edit(at, at + phrase.length(), with));
            // The search resumes after each match, so "aa" in "aaa" is found once, at 0.
            at = source.indexOf(phrase, at + phrase.length());
        }
        return found;
    }

    /** The text on screen. */
    public String text() {
        return text;
    }

    /** The text as it was before the edits. */
    public String original() {
        return original;
    }

    public Forward forward() {
        return new Forward();
    }

    /**
     * Maps shown offsets back to original offsets while walking forwards through the shown
     * text; remembers the edit the walk started at the beginning of.
     */
    public final class Forward {
        private boolean started;
        // The edit whose start the walk began at, or -1.
        private int startEdit = -1;

        private Forward() {}

        /**
         * Only the first call sets startEdit. Later calls compare against it.
         */
        public int position(int shown, int width) {
            int editAt = editAt(shown);
            if (!started) {
                started = true;
                startEdit = editAt >= 0 && shown == at[editAt] ? editAt : -1;
            }

            if (editAt < 0) return clamp(unedited(shown), width);

            Edit edit = edits[editAt];
            int into = shown - at[editAt];
            // The latest original offset that still leaves width characters before the edit's end.
            // For an edit over [10,14) and width 2, this is 12.
            int capped = Math.max(edit.start(), edit.end() - width);

            int caret;
            if (into + width >= edit.with().length()) {
                // The span reaches the end of the replacement.
                caret = capped;
            } else if (into != 0 && (edit.with().charAt(into) != ' ' || startEdit == editAt)) {
                // Inside the replacement, not at a space, or in the edit the walk began at.
                caret = capped;
            } else {
                // At the start of the replacement, or at a space in an edit the walk did not start
                // in, the edit's original start is used.
                caret = edit.start();
            }
            return clamp(caret, width);
        }
    }

    /** The offset in the original text behind an offset on screen. */
    public int backward(int shown, int width) {
        int editAt = editAt(shown);
        // Any offset inside a replacement maps back to the start of its edit.
        return clamp(editAt < 0 ? unedited(shown) : edits[editAt].start(), width);
    }

    /** The offset on screen, shown after an offset in the original text. */
    public int toText(int caret) {
        int shift = 0;
        for (int i = 0; i < edits.length; i++) {
            Edit edit = edits[i];
            // An original offset at an edit's start shows before its replacement.
            if (caret <= edit.start()) break;
            // An original offset strictly inside an edited range shows after the whole
            // replacement.
            if (caret < edit.end()) return at[i] + edit.with().length();
            // The length change so far. Replacing [2,5) with "xy" gives -1.
            shift += edit.with().length() - (edit.end() - edit.start());
        }
        return Math.max(0, Math.min(caret + shift, text.length()));
    }

    // The edit showing this offset, or -1 where the text is drawn as it is.
    private int editAt(int shown) {
        for (int i = 0; i < edits.length; i++) {
            // Edits are sorted, so once one starts beyond this offset, no later one can contain
            // it.
            if (shown < at[i]) return -1;
            if (shown < at[i] + edits[i].with().length()) return i;
        }
        return -1;
    }

    private int unedited(int shown) {
        int shift = 0;
        // Sums the length change of every edit whose replacement starts at or before this offset.
        for (int i = 0; i < edits.length && at[i] <= shown; i++) {
            shift += edits[i].with().length() - (edits[i].end() - edits[i].start());
        }
        return shown - shift;
    }

    private int clamp(int caret, int width) {
        // Keeps caret + width within the original text. A width longer than the text gives 0.
        return Math.max(0, Math.min(caret, original.length() - width));
    }
}
