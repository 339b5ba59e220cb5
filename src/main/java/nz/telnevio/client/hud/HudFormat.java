package nz.telnevio.client.hud;

import java.util.Locale;

/** {@link String#format(String, Object...)} cache for HUD text.
 *  HUD overlays re-format the same pattern with double args every frame
 *  ({@code String.format} costs a Formatter + locale lookup each call), so this
 *  memoizes recent results in a small fixed table. Single-threaded use only — like the
 *  rest of the HUD code. */
public final class HudFormat {

    private static final int SLOTS = 256;
    // Direct-mapped table keyed by pattern identity + value bits; a collision
    // simply overwrites the slot.
    private static final String[] PATTERNS = new String[SLOTS];
    private static final long[] BITS = new long[SLOTS];
    private static final String[] TEXT = new String[SLOTS];

    private HudFormat() {
    }

    /** {@code String.format(Locale.ROOT, pattern, value)}, memoized per
     *  pattern + raw value bits. */
    public static String of(String pattern, double value) {
        long bits = Double.doubleToLongBits(value);
        // SLOTS must stay a power of two for the mask. The slot depends on pattern identity, so
        // equal patterns held in different String objects use different slots.
        int i = (int) ((bits ^ bits >>> 29 ^ bits >>> 41) * 31L + System.identityHashCode(pattern)) & (SLOTS - 1);
        String p = PATTERNS[i];
        // Values are compared by raw bits, so 0.0 and -0.0 are cached apart.
        if (BITS[i] == bits && p != null && (p == pattern || p.equals(pattern))) {
            return TEXT[i];
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        String out = String.format(Locale.ROOT, pattern, value);
        PATTERNS[i] = pattern;
        BITS[i] = bits;
        TEXT[i] = out;
        return out;
    }
}
