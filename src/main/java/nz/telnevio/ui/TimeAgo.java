package nz.telnevio.ui;

/** "3 min ago", from a timestamp in seconds and the current one. */
public final class TimeAgo {

    private TimeAgo() {
    }

    /** From a Unix timestamp, against the time now. */
    public static String of(long then) {
        return of(then, System.currentTimeMillis() / 1000);
    }

    public static String of(long then, long now) {
        // Timestamps in the future count as "just now".
        long seconds = Math.max(0, now - then);
        if (seconds < 60) return "just now";
        if (seconds < 3600) return (seconds / 60) + " min ago";
        if (seconds < 86_400) return (seconds / 3600) + " h ago";
        // Months are 30-day units: 2,592,000 = 30 × 86,400.
        if (seconds < 2_592_000) return (seconds / 86_400) + " d ago";
        return (seconds / 2_592_000) + " mo ago";
    }
}
