package nz.telnevio.client.util;

import java.util.concurrent.ThreadLocalRandom;

/** Human timing noise — bell-shaped delays and chances for module code, with hard floors and ceilings to keep
 *  the tails sane. */
public final class Human {

    private Human() {}

    /** A bell-shaped sample around {@code mean} (standard deviation {@code sd}), clamped to [{@code min}, {@code max}]. */
    public static double around(double mean, double sd, double min, double max) {
        double sample = mean + ThreadLocalRandom.current().nextGaussian() * sd;
        return Math.max(min, Math.min(max, sample));
    }

    /** One reaction time in ms, bell-shaped ~200 ms, bounded to [120, 350]. */
    public static long reactionMs() {
        return (long) around(200, 45, 120, 350);
    }

    /** {@link #reactionMs()} converted to game ticks (50 ms each). */
    public static int reactionTicks() {
        return (int) Math.round(reactionMs() / 50.0);
    }

    /** One gap between two automatic clicks, ms (~150, bounded to [80, 300]). */
    public static long clickGapMs() {
        return (long) around(150, 40, 80, 300);
    }

    /** A tick count between {@code min} and {@code max}, peaked at their midpoint. */
    public static int ticks(int min, int max) {
        return (int) Math.round(around((min + max) / 2.0, (max - min) / 4.0, min, max));
    }

    /** Whether an optional act happens at {@code probability} (0..1). */
    public static boolean chance(double probability) {
        return ThreadLocalRandom.current().nextDouble() < probability;
    }

}
