package nz.telnevio.setting;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.LongSupplier;

/**
 * Undo/redo for setting changes.
 * <p>
 * {@link Setting#set set} records each change here, so anything that mutates a setting through it
 * gets undo.
 * <p>
 * Consecutive writes to one setting within a short window coalesce into a single step — otherwise
 * every drag sample and every typed keystroke would be its own undo step.
 * <p>
 * History is kept in memory only.
 */
public final class SettingHistory {

    /**
     * Once the undo stack exceeds this, the oldest steps are dropped from the bottom.
     */
    private static final int LIMIT = 200;
    /** Writes to one setting closer together than this fold into a single undo step. */
    static final long MERGE_MILLIS = 700;

    private static final class Entry {
        /**
         * Compared by identity when coalescing, so only the same Setting object merges, never an
         * equal one.
         */
        final Object key;
        final String label;
        Runnable undo;
        Runnable redo;
        long at;

        Entry(Object key, String label, Runnable undo, Runnable redo, long at) {
            this.key = key;
            this.label = label;
            this.undo = undo;
            this.redo = redo;
            this.at = at;
        }
    }

    private static final Deque<Entry> UNDO = new ArrayDeque<>();
    private static final Deque<Entry> REDO = new ArrayDeque<>();
    /**
     * Starts false: nothing is recorded until start() is called.
     */
    private static boolean recording;
    /**
     * Set while undo or redo replays. Without it, the set calls made by the replay would record
     * themselves as new steps and clear REDO.
     */
    private static boolean applying;
    /**
     * Replaceable via useClock so coalescing can be driven by a fixed time source.
     */
    private static LongSupplier clock = System::currentTimeMillis;

    private SettingHistory() {}

    /** Arm recording. */
    public static void start() {
        recording = true;
    }

    public static void stop() {
        recording = false;
    }

    /** True while an undo or redo is being replayed. */
    public static boolean isApplying() {
        return applying;
    }

    static void useClock(LongSupplier clock) {
        SettingHistory.clock = clock;
    }

    /** Drop everything. */
    public static void clear() {
        UNDO.clear();
        REDO.clear();
    }

    /** Called from {@link Setting#set}. */
    static <T> void changed(Setting<T> setting, T before, T after) {
        if (!recording || applying) return;
        long now = clock.getAsLong();
        Entry top = UNDO.peek();
        // The window is measured from the previous write, not from the step's first. Writes at 0,
        // 500 and 1000 ms form one step, because each gap stays under 700.
        if (top != null && top.key == setting && now - top.at < MERGE_MILLIS) {
            // Keep the step's ORIGINAL start, advance only its end — so one undo takes the
            // whole typed burst (or drag) back to where it began.
            top.redo = () -> setting.set(after);
            top.at = now;
            // A coalesced write is still a fresh change, so redo history is dropped just as push
            // does.
            REDO.clear();
            return;
        }
        // Undo restores the value from before this first write; the label is the setting's display
        // name.
        push(new Entry(setting, setting.name(), () -> setting.set(before), () -> setting.set(after), now));
    }

    /** Record an arbitrary (non-setting) change. */
    public static void record(Object key, String label, Runnable undo, Runnable redo) {
        if (!recording || applying) return;
        push(new Entry(key, label, undo, redo, clock.getAsLong()));
    }

    private static void push(Entry entry) {
        UNDO.push(entry);
        while (UNDO.size() > LIMIT) UNDO.removeLast();
        REDO.clear(); // a fresh change forks history; the alternate future is gone
    }

    /** Undo the most recent step. Returns what was undone, or null when there is nothing to undo. */
    public static String undo() {
        return move(UNDO, REDO, true);
    }

    public static String redo() {
        return move(REDO, UNDO, false);
    }

    private static String move(Deque<Entry> from, Deque<Entry> to, boolean undoing) {
        Entry entry = from.poll();
        if (entry == null) return null;
        // The finally block clears the flag even if the replay throws, so recording is not left
        // suppressed.
        applying = true;
        try {
            (undoing ? entry.undo : entry.redo).run();
        } finally {
            applying = false;
        }
        // Age the entry so a fresh edit right after an undo never coalesces into it —
        // undoing then typing must be two history steps, not one fused burst.
        entry.at = Long.MIN_VALUE / 2;
        to.push(entry);
        return entry.label;
    }
}
