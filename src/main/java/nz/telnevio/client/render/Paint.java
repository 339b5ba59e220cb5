package nz.telnevio.client.render;

/**
 * A time-varying color source for FX meshes: hand it the sample time, get an ARGB color.
 */
public interface Paint {
    /** ARGB color for sample time {@code t}. */
    int color(double t);

    /**
     * The color with its alpha set to {@link #alpha()} scaled by a 0–1 widget opacity.
     */
    default int color(double t, double opacity) {
        int rgb = color(t);
        // The opacity is clamped to 0–1 before scaling. For example, alpha 0.5 and opacity 0.5
        // give 63.75.
        return Fx.withAlpha(rgb, (float) (255f * alpha() * Math.max(0, Math.min(1, opacity))));
    }

    /** 0–1 alpha of the color itself (excluding any widget opacity). */
    float alpha();

    /**
     * Stamps the paint onto a mesh.
     */
    void apply(Meshes mesh, float t);

    /** Extra additive-light boost for the shader. */
    float bloom();
}
