package nz.telnevio.cosmetic;

/**
 * Packs and unpacks per-surface values: finish and pattern indices, accent
 * and occlusion bytes, and an RGB accent colour carried in a float.
 */
public final class SurfacePacking {

    private SurfacePacking() { }

    /** Finish index in the low byte, pattern index in the next. */
    public static int finishAndPattern(int finish, int pattern) {
        // Inputs above 255 keep only their low byte, so 256 stores as 0.
        return finish & 0xFF | (pattern & 0xFF) << 8;
    }

    /** Accent and occlusion, each clamped to 0..1 and stored as a byte. */
    public static int accentAndOcclusion(double accent, double occlusion) {
        return byteOf(accent) | byteOf(occlusion) << 8;
    }

    /** The low 24 bits as a float; exact, since they fit the float's significand. */
    public static float accentColour(int rgb) {
        return rgb & 0xFFFFFF;
    }

    public static int finish(int packed) {
        return packed & 0xFF;
    }

    public static int pattern(int packed) {
        // The mask after the shift drops any sign bits that >> brings in.
        return (packed >> 8) & 0xFF;
    }

    public static double accent(int packed) {
        return (packed & 0xFF) / 255.0;
    }

    public static double occlusion(int packed) {
        return ((packed >> 8) & 0xFF) / 255.0;
    }

    public static int accentColour(float packed) {
        // Rounding undoes accentColour(int). The mask drops any bits above the low 24.
        return Math.round(packed) & 0xFFFFFF;
    }

    /** The low 16 bits of a word. */
    public static int throughShort(int word) {
        return word & 0xFFFF;
    }

    private static int byteOf(double intensity) {
        // Clamped first, so 0.5 gives 128 and anything at or above 1 gives 255.
        return (int) Math.round(Math.max(0, Math.min(1, intensity)) * 255);
    }
}
