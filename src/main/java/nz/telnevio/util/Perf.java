package nz.telnevio.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-frame timing of named sections. Recording is enabled with {@code -Dtemple.perf=true}.
 */
public final class Perf {
    /**
     * Read once when the class loads. Setting the property later has no effect.
     */
    public static final boolean ON = Boolean.getBoolean("temple.perf");

    /** One timed section: time is collected while pending and folded into the total each frame. */
    public static final class Section {
        private final String name;
        private long pending;
        private long total;

        private Section(String name) {
            this.name = name;
        }

        /** 0 when off — {@link #end(long)} ignores it, so the call site needs no guard. */
        public long begin() {
            return ON ? System.nanoTime() : 0;
        }

        public void end(long token) {
            // Adds to this frame's pending time. Any number of begin/end pairs per frame add up.
            if (ON) pending += System.nanoTime() - token;
        }
    }

    private static final Map<String, Section> SECTIONS = new LinkedHashMap<>();
    private static int frames;

    private Perf() {
    }

    /** The section with this name, created on first use. */
    public static synchronized Section section(String name) {
        return SECTIONS.computeIfAbsent(name, Section::new);
    }

    public static synchronized void frame() {
        if (!ON) return;
        frames++;
        for (Section section : SECTIONS.values()) {
            // Pending time is folded into the total only when recording is on.
            section.total += section.pending;
            section.pending = 0;
        }
    }

    /** A frame's worth of every section, in milliseconds, and start over. */
    public static synchronized Map<String, Double> take() {
        Map<String, Double> ms = new LinkedHashMap<>();
        for (Section section : SECTIONS.values()) {
            // Average per frame: 30,000,000 ns over 10 frames gives 3.0 ms. With no frames, the
            // result is 0.0 instead of NaN.
            ms.put(section.name, frames == 0 ? 0.0 : section.total / 1_000_000.0 / frames);
            // Pending time is left alone, so an unfinished frame carries over.
            section.total = 0;
        }
        frames = 0;
        return ms;
    }

    /**
     * Every section that rose by at least {@code minimum} from the first map to the second,
     * biggest first, as one line.
     */
    public static String rise(Map<String, Double> chat, Map<String, Double> debug, double minimum) {
        List<Map.Entry<String, Double>> rises = new ArrayList<>();
        for (Map.Entry<String, Double> section : debug.entrySet()) {
            // A section missing from the first map counts as 0 there. A section only in the first
            // map is ignored.
            double risen = section.getValue() - chat.getOrDefault(section.getKey(), 0.0);
            if (risen >= minimum) rises.add(Map.entry(section.getKey(), risen));
        }
        rises.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Double> section : rises) {
            // Locale.ROOT keeps the decimal point a dot. Each entry is prefixed with a space.
            line.append(String.format(Locale.ROOT, " %s +%.3f", section.getKey(), section.getValue()));
        }
        return line.toString();
    }
}
