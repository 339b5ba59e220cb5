package nz.telnevio.client.gui.widget;

import java.util.List;
import java.util.function.ToDoubleFunction;

import nz.telnevio.ui.FieldView;
import nz.telnevio.ui.LineWrap;
import nz.telnevio.ui.TextBuffer;

/** One text field's editing machinery: the buffer, the scrolling view and the
 *  key/click handling. Drawing is caller-owned; once per frame
 *  {@link #drewLines} / {@link #drewLine} records what actually drew and
 *  {@link #place} hit-tests against exactly that. */
public final class TextInput {
    // key codes handled by key()
    private static final int KEY_BACKSPACE = 42;
    /**
     * Key codes compared in key(). Only these are handled; anything else returns IGNORED.
     */
    private static final int KEY_HOME = 74;
    private static final int KEY_DELETE = 76;
    private static final int KEY_END = 77;
    private static final int KEY_RIGHT = 79;
    private static final int KEY_LEFT = 80;
    private static final int KEY_DOWN = 81;
    private static final int KEY_UP = 82;

    private final TextBuffer buffer;
    private final FieldView view = new FieldView();
    private final boolean multiline;

    // what actually drew, recorded each frame — place() hit-tests from this
    private List<LineWrap.Line> lines = List.of();
    /**
     * These defaults hold until the first drewLine or drewLines call. Before that, lines is empty
     * and window is null, so place() does nothing and Up/Down are ignored.
     */
    private ToDoubleFunction<String> measure = String::length;
    private float left, top, lineHeight = 1f;
    private int firstLine;
    private FieldView.Window window;

    /**
     * max is passed straight to the buffer as its limit.
     */
    public TextInput(final int max, final boolean multiline) {
        this.buffer = new TextBuffer(max);
        this.multiline = multiline;
    }

    /** Edit an existing {@link StringBuilder} in place. */
    public TextInput(final StringBuilder backing, final int max, final boolean multiline) {
        this.buffer = new TextBuffer(backing, max);
        this.multiline = multiline;
    }

    public String text() {
        return buffer.text();
    }

    public int length() {
        return buffer.length();
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    public int caret() {
        return buffer.caret();
    }

    public boolean multiline() {
        return multiline;
    }

    public FieldView view() {
        return view;
    }

    /** Replace the text from outside and reset the view's scroll. */
    public void set(final String text) {
        buffer.set(text);
        view.reset();
    }

    /** Empty the field and reset the view's scroll. */
    public void clear() {
        buffer.clear();
        view.reset();
    }

    /** Typed characters. */
    public boolean type(final String text) {
        return buffer.insert(text);
    }

    /** Paste: the buffer is told whether this field takes line breaks. */
    public boolean paste(final String text) {
        return buffer.insert(text, multiline);
    }

    public enum Result {
        /** A key this field does not handle — the host owns it. */
        IGNORED,
        /** Caret moved, or an edit key changed nothing. */
        MOVED,
        /** The text changed. */
        CHANGED
    }

    /** Apply an editing key against the recorded lines and the measure they
     *  actually drew with. */
    public Result key(final int key, final boolean ctrl) {
        // Backspace and Delete report MOVED when the buffer says nothing was removed, for example
        // Backspace with the caret at the start.
        switch (key) {
            case KEY_BACKSPACE ->
                { return (ctrl ? buffer.backspaceWord() : buffer.backspace())
                        ? Result.CHANGED : Result.MOVED; }
            case KEY_DELETE ->
                { return (ctrl ? buffer.deleteWord() : buffer.delete())
                        ? Result.CHANGED : Result.MOVED; }
            case KEY_LEFT -> {
                if (ctrl) buffer.wordLeft();
                else buffer.left();
                return Result.MOVED;
            }
            case KEY_RIGHT -> {
                if (ctrl) buffer.wordRight();
                else buffer.right();
                return Result.MOVED;
            }
            case KEY_UP, KEY_DOWN -> {
                if (multiline && !lines.isEmpty()) {
                    // Vertical moves go through the recorded lines and measure, so the caret lands
                    // by the same widths that were actually drawn.
                    final int dir = key == KEY_UP ? -1 : 1;
                    buffer.moveTo(LineWrap.moveVertically(
                            lines, buffer.caret(), dir, measure));
                    return Result.MOVED;
                }
                // a single line has no row above or below — leave the key to the host
                return Result.IGNORED;
            }
            case KEY_HOME -> {
                // plain Home in a wrapped field goes to the start of the caret's
                // line; otherwise to the start of the text
                if (multiline && !ctrl && !lines.isEmpty())
                    buffer.moveTo(lines.get(LineWrap.lineOf(lines, buffer.caret())).start());
                else buffer.home();
                return Result.MOVED;
            }
            case KEY_END -> {
                // mirrors KEY_HOME
                if (multiline && !ctrl && !lines.isEmpty())
                    buffer.moveTo(lines.get(LineWrap.lineOf(lines, buffer.caret())).end());
                else buffer.end();
                return Result.MOVED;
            }
            default -> { return Result.IGNORED; }
        }
    }

    /** Record a single line's drawing: the text is already in {@code window}. */
    public void drewLine(final float left, final FieldView.Window window,
                         final ToDoubleFunction<String> measure) {
        this.left = left;
        this.window = window;
        // A single-line draw clears the lines even for a multiline field. Up/Down then return
        // IGNORED, and Home/End act on the whole text.
        this.lines = List.of();
        this.measure = measure;
    }

    /** Record a wrapped drawing: the visible lines starting at {@code topLine},
     *  with {@code top} the centre of the first drawn row. */
    void drewLines(final float left, final float top, final float lineHeight,
                   final List<LineWrap.Line> lines, final int topLine,
                   final ToDoubleFunction<String> measure) {
        this.left = left;
        this.top = top;
        this.lineHeight = lineHeight;
        this.lines = lines;
        this.firstLine = topLine;
        // Clearing window makes place() take the wrapped-lines path.
        this.window = null;
        this.measure = measure;
    }

    /** Map a click in the units the drawing used onto a caret, against
     *  whatever was last drawn. */
    public void place(final double mouseX, final double mouseY) {
        if (!lines.isEmpty()) {
            // lines sit in a leading-wide box whose centre is the drawn row, so
            // line i occupies [top - lineHeight / 2 + i * lineHeight, top + lineHeight / 2 + i * lineHeight)
            int line = firstLine
                    + (int) Math.floor((mouseY - (top - lineHeight / 2f)) / lineHeight);
            // A click above the first line or below the last is clamped to the nearest line
            // instead of being dropped.
            line = Math.max(0, Math.min(lines.size() - 1, line));
            final LineWrap.Line visible = lines.get(line);
            // indexAt gives an offset within the line's text, so the line's start is added to get
            // a buffer index.
            buffer.moveTo(visible.start()
                    + LineWrap.indexAt(visible.text(), mouseX - left, measure));
        } else if (window != null) {
            // The window holds only the scrolled, visible slice, so its index is mapped back to a
            // buffer index.
            buffer.moveTo(window.sourceIndex(LineWrap.indexAt(
                    window.text(), mouseX - left, measure)));
        }
    }
}
