// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.util;

public final class Util {
    private Util() { }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
