package nz.telnevio.client.gui;

import java.util.function.LongSupplier;

import nz.telnevio.config.ConfigManager;

/**
 * Keeps track of how long the client has actually been used.
 */
public final class SuggestionReminder {

    private static final String USED_SECONDS = "suggestions.usedSeconds";
    private static final String LAST_SHOWN = "suggestions.lastShown";

    /** Flush the counter roughly every minute. */
    private static final long FLUSH_INTERVAL_MS = 60_000;
    /**
     * Seven days in milliseconds.
     */
    private static final long REPEAT_INTERVAL_MS = 604_800_000L;

    private final ConfigManager config;
    private final LongSupplier clock;

    /**
     * Zero means no tick yet, so the first tick only records the time.
     */
    private long lastTick;
    private long pendingMillis;

    public SuggestionReminder(ConfigManager config, LongSupplier clock) {
        this.config = config;
        this.clock = clock;
    }

    /** Add time and flush to disk at most once a minute. */
    public void tick() {
        long now = clock.getAsLong();
        if (lastTick != 0) {
            // Count at most five seconds per tick, and nothing if the clock went backwards.
            pendingMillis += Math.max(0, Math.min(5000L, now - lastTick));
        }
        lastTick = now;
        // Disk writes happen only once a full minute of use has built up.
        if (pendingMillis >= FLUSH_INTERVAL_MS) flush();
    }

    /** True on a menu open when the intro was never shown or last shown seven days ago; records the showing. */
    public boolean menuOpened() {
        long now = clock.getAsLong();
        // Never shown reads as NaN, and no comparison with NaN holds.
        double last = config.getExtra(LAST_SHOWN, Double.NaN);
        if (now - last < REPEAT_INTERVAL_MS) return false;
        config.putExtra(LAST_SHOWN, now);
        return true;
    }

    public void flush() {
        if (pendingMillis == 0) return;
        // The total is stored as fractional seconds, so 60,000 pending ms adds 60.0. A zero
        // balance writes nothing.
        config.putExtra(USED_SECONDS, config.getExtra(USED_SECONDS, 0.0) + pendingMillis / 1000.0);
        pendingMillis = 0;
    }
}
