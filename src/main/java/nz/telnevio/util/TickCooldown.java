package nz.telnevio.util;

/** A delay counted down in ticks. */
public final class TickCooldown {
    private int left;

    public void start(int ticks) {
        // A negative count becomes 0, which is ready at once.
        left = Math.max(0, ticks);
    }

    /** A millisecond delay, ceiled to whole ticks. */
    public void startMillis(double ms) {
        start(ticks(ms));
    }

    public void tick() {
        if (left > 0) left--;
    }

    /** Whether the delay has run out. */
    public boolean ready() {
        return left <= 0;
    }

    /** Counts itself down, and reports whether it was already running. */
    public boolean waiting() {
        // Replaces a tick() and ready() pair for a per-tick caller. With 1 left, this returns true
        // and leaves 0.
        if (left > 0) {
            left--;
            return true;
        }
        return false;
    }

    public int left() {
        return left;
    }

    public void clear() {
        left = 0;
    }

    /** A millisecond delay as ticks of 50 ms, ceiled. */
    public static int ticks(double ms) {
        // 120 ms gives 3 ticks and 50 ms gives 1. Zero or negative gives 0.
        return ms <= 0 ? 0 : (int) Math.ceil(ms / 50.0);
    }
}
