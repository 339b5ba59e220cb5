package nz.telnevio.ui;

/** The text in an input box and the caret position, with the editing that goes with them. */
public final class TextBuffer {
    private final StringBuilder text;
    private final int max;
    private int caret;

    public TextBuffer(int max) {
        this(new StringBuilder(), max);
    }

    /** Edit a string someone else owns. It is mutated in place, and set with {@link #set}. */
    public TextBuffer(StringBuilder text, int max) {
        this.text = text;
        // A negative limit becomes 0, and then every insert is refused.
        this.max = Math.max(0, max);
        caret = text.length();
    }

    public String text() {
        return text.toString();
    }

    public int length() {
        return text.length();
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    /** What the text may grow to. */
    public int max() {
        return max;
    }

    public int caret() {
        // The builder can be changed by its owner between calls, so the caret is clamped to the
        // current length on every read and stored back.
        caret = Math.max(0, Math.min(caret, text.length()));
        return caret;
    }

    public String beforeCaret() {
        return text.substring(0, caret());
    }

    public String afterCaret() {
        return text.substring(caret());
    }

    /** Replace the whole text, keeping it within {@link #max}, caret at the end. */
    public void set(String value) {
        text.setLength(0);
        // The caret goes to 0 first, so the new value is inserted at the start of the emptied
        // text.
        caret = 0;
        // Newlines are kept here, unlike in the one-line insert.
        insert(value == null ? "" : value, true);
        caret = text.length();
    }

    public void clear() {
        text.setLength(0);
        caret = 0;
    }

    /** Insert one line at the caret, clipped to {@link #max}. */
    public boolean insert(String value) {
        return insert(value, false);
    }

    /** Insert text at the caret, clipped to {@link #max}. Carriage returns are dropped, tabs
     *  become spaces, and newlines become spaces unless {@code multiline} is set. */
    public boolean insert(String value, boolean multiline) {
        if (value == null || value.isEmpty()) return false;
        int at = caret();

        StringBuilder clean = new StringBuilder();
        // Copying stops once the text would reach max. Dropped carriage returns take no room. With
        // max 10, length 8 and "abc", only "ab" is inserted.
        for (int i = 0; i < value.length() && text.length() + clean.length() < max; i++) {
            char c = value.charAt(i);
            if (c == '\r') continue;
            if (c == '\n' && !multiline) c = ' ';
            clean.append(c == '\t' ? ' ' : c);
        }
        // False when nothing fit or the value held only carriage returns.
        if (clean.isEmpty()) return false;

        text.insert(at, clean);
        caret = at + clean.length();
        return true;
    }

    /** Delete one character before the caret. */
    public boolean backspace() {
        int at = caret();
        if (at == 0) return false;
        text.deleteCharAt(at - 1);
        caret = at - 1;
        return true;
    }

    /** Delete back to the previous word boundary. */
    public boolean backspaceWord() {
        int at = caret();
        if (at == 0) return false;

        // Skip spaces back, then non-space characters back to a space or newline. In "foo bar  "
        // with the caret at 9, this deletes "bar  " and leaves "foo ".
        int i = at;
        while (i > 0 && text.charAt(i - 1) == ' ') i--;
        while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '\n') i--;

        text.delete(i, at);
        caret = i;
        return true;
    }

    /** Delete the character after the caret. */
    public boolean delete() {
        int at = caret();
        if (at >= text.length()) return false;
        // The caret stays put, because the rest of the text shifts back under it.
        text.deleteCharAt(at);
        return true;
    }

    /** Delete forward to the next word boundary. */
    public boolean deleteWord() {
        int at = caret();
        int length = text.length();
        if (at >= length) return false;

        // The same scan as backspaceWord, run forwards.
        int i = at;
        while (i < length && text.charAt(i) == ' ') i++;
        while (i < length && text.charAt(i) != ' ' && text.charAt(i) != '\n') i++;

        text.delete(at, i);
        return true;
    }

    /**
     * These read caret() so that a stale caret is clamped before it moves.
     */
    public void left()  { caret = Math.max(0, caret() - 1); }
    public void right() { caret = Math.min(text.length(), caret() + 1); }

    public void wordLeft() {
        int at = caret();
        while (at > 0 && text.charAt(at - 1) == ' ') at--;
        while (at > 0 && text.charAt(at - 1) != ' ' && text.charAt(at - 1) != '\n') at--;
        caret = at;
    }

    public void wordRight() {
        int at = caret();
        int length = text.length();
        while (at < length && text.charAt(at) == ' ') at++;
        while (at < length && text.charAt(at) != ' ' && text.charAt(at) != '\n') at++;
        caret = at;
    }

    public void home() { caret = 0; }
    public void end()  { caret = text.length(); }

    /** Move the caret to a position, clamped to the text. */
    public void moveTo(int position) {
        caret = Math.max(0, Math.min(text.length(), position));
    }

    @Override
    public String toString() {
        return text();
    }
}
