package nz.telnevio.cosmetic;

/** Colour maths on packed 0xAARRGGBB ints. */
public final class Colours {

    private Colours() { }

    /** Mixes two 0xAARRGGBB colours; t is clamped to 0..1. */
    public static int lerp(int a, int b, double t) {
        double k = Math.max(0.0, Math.min(1.0, t));
        // Shifts bind tighter than &, so each term is (a >> n) & 0xFF. Alpha uses >>> though the
        // mask would give the same byte either way.
        int aa = a >>> 24 & 0xFF, ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF, br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        // Each channel is rounded alone and stays between its two inputs, so none spills into the
        // next. For example, 0x00 to 0xFF at t 0.5 gives 128, because 127.5 rounds up.
        return (int) Math.round(aa + (ba - aa) * k) << 24
            | (int) Math.round(ar + (br - ar) * k) << 16
            | (int) Math.round(ag + (bg - ag) * k) << 8
            | (int) Math.round(ab + (bb - ab) * k);
    }

    /** Perceptual brightness, 0..1. */
    public static double luminance(int colour) {
        int r = colour >> 16 & 0xFF, g = colour >> 8 & 0xFF, b = colour & 0xFF;
        // The weights sum to 1, so white reads 1.0 and black 0. Alpha is ignored.
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
    }

    public static int scale(int colour, double factor) {
        // Capped at 255 so that a factor above 1 cannot carry into the next channel up. Alpha is
        // kept as it was.
        int r = (int) Math.min(255, Math.round((colour >> 16 & 0xFF) * factor));
        int g = (int) Math.min(255, Math.round((colour >> 8 & 0xFF) * factor));
        int b = (int) Math.min(255, Math.round((colour & 0xFF) * factor));
        return colour & 0xFF000000 | r << 16 | g << 8 | b;
    }

    public static int withAlpha(int colour, double alpha) {
        // An alpha of 0.5 gives 128.
        int a = (int) Math.max(0, Math.min(255, Math.round(alpha * 255)));
        return a << 24 | colour & 0x00FFFFFF;
    }

    /**
     * Stretches the channels so the weakest lands at a quarter of full and
     * the strongest at full, keeping alpha. Near-greys are returned unchanged.
     */
    public static int vivid(int colour) {
        int r = colour >> 16 & 0xFF, g = colour >> 8 & 0xFF, b = colour & 0xFF;
        int hi = Math.max(r, Math.max(g, b));
        int lo = Math.min(r, Math.min(g, b));
        // This also keeps the division by range below away from zero.
        if (hi - lo < 10) return colour; // A grey has no hue to push.
        double range = hi - lo;
        double floor = 0.25;
        // For example, r 200, g 100, b 50 gives a range of 150. Blue becomes 64 (63.75), green 128
        // (127.5) and red 255.
        return colour & 0xFF000000
            | (int) Math.round(255 * (floor + (1.0 - floor) * (r - lo) / range)) << 16
            | (int) Math.round(255 * (floor + (1.0 - floor) * (g - lo) / range)) << 8
            | (int) Math.round(255 * (floor + (1.0 - floor) * (b - lo) / range));
    }
}
