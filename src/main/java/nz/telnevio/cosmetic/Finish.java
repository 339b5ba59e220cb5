package nz.telnevio.cosmetic;

/**
 * A named material: how it responds to light, and a three-stop ramp
 * (shadow, midtone, highlight) that colours it. {@code legacy} is the
 * number of a legacy kind, or {@link #NOT_LEGACY}.
 */
public record Finish(String name,
                     float roughness, float metalness, float transmission,
                     float subsurface, float sheen, float clearcoat, float iridescence,
                     int[] ramp, int legacy) {

    /** The {@code legacy} value of a finish that is not one of the legacy kinds. */
    public static final int NOT_LEGACY = -1;

    /**
     * Only the ramp's length is checked. The methods below pass the same array on, so derived
     * finishes share it with this one.
     */
    public Finish {
        if (ramp == null || ramp.length != 3) {
            throw new IllegalArgumentException("A finish needs a three-stop colour ramp: " + name);
        }
    }

    /** A plain finish: roughness, metalness and a ramp, every other response zero. */
    public static Finish of(String name, float roughness, float metalness, int dark, int mid, int light) {
        return new Finish(name, roughness, metalness, 0, 0, 0, 0, 0, new int[]{dark, mid, light}, NOT_LEGACY);
    }

    /**
     * Each method returns a new finish with one response changed and leaves the receiver as it
     * was.
     */
    public Finish transmission(float v)  { return new Finish(name, roughness, metalness, v, subsurface, sheen, clearcoat, iridescence, ramp, legacy); }
    public Finish subsurface(float v)    { return new Finish(name, roughness, metalness, transmission, v, sheen, clearcoat, iridescence, ramp, legacy); }
    public Finish sheen(float v)         { return new Finish(name, roughness, metalness, transmission, subsurface, v, clearcoat, iridescence, ramp, legacy); }
    public Finish clearcoat(float v)     { return new Finish(name, roughness, metalness, transmission, subsurface, sheen, v, iridescence, ramp, legacy); }
    public Finish iridescence(float v)   { return new Finish(name, roughness, metalness, transmission, subsurface, sheen, clearcoat, v, ramp, legacy); }

    public boolean isLegacy() { return legacy != NOT_LEGACY; }

    /** The ramp colour at a position along it, 0..1. */
    public int natural(double t) {
        double x = Math.max(0, Math.min(1, t));
        // The ramp is read in two halves. A t of 0.25 is halfway from shadow to midtone, 0.5 is
        // exactly the midtone, and 0.75 is halfway to the highlight.
        return x < 0.5 ? Colours.lerp(ramp[0], ramp[1], x * 2) : Colours.lerp(ramp[1], ramp[2], (x - 0.5) * 2);
    }

    /**
     * The ramp recoloured by a tint: the tint is scaled toward the brightness
     * of the natural colour (by at most 2.2 times), then mixed 15% toward it.
     */
    public int tinted(double t, int tint) {
        int natural = natural(t);
        // The 0.05 floor keeps a black tint from dividing by zero. For example, a natural
        // luminance of 0.6 over a tint luminance of 0.2 gives 3, which is capped to 2.2.
        double headroom = Math.min(2.2, Colours.luminance(natural) / Math.max(0.05, Colours.luminance(tint)));
        return Colours.lerp(Colours.scale(tint, headroom), natural, 0.15);
    }
}
