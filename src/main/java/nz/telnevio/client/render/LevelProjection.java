package nz.telnevio.client.render;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Holds the level matrices captured during level rendering, for projecting world points in the HUD overlays:
 * the projection, the plain projection and the view rotation.
 */
public final class LevelProjection {
    /**
     * Shared static state that every caller sees. Once captured is set it is never cleared, so
     * later reads use the most recent capture.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f PLAIN = new Matrix4f();
    private static final Matrix4f VIEW_ROTATION = new Matrix4f();
    private static boolean captured;

    private LevelProjection() {}

    /** Stores the projection, the plain projection and the view rotation. */
    public static void capture(Matrix4f projection, Matrix4f plainProjection, Matrix4f viewRotation) {
        PROJECTION.set(projection);
        PLAIN.set(plainProjection);
        VIEW_ROTATION.set(viewRotation);
        captured = true;
    }

    /** The captured projection, or the camera state's projection before the first capture. */
    public static @Nullable Matrix4f projection(CameraRenderState cameraState) {
        // Returns the stored matrix itself, not a copy, so callers must not modify it.
        return captured ? PROJECTION : cameraState.projectionMatrix;
    }

    /** The captured view-projection: {@code projection × viewRotation}. {@code false} before the first capture. */
    public static boolean viewProjection(Matrix4f target) {
        if (!captured) return false;
        // In projection × viewRotation, the rotation is applied to a point first.
        target.set(PROJECTION).mul(VIEW_ROTATION);
        return true;
    }

    /**
     * The camera view-projection built from the plain projection: {@code plain × viewRotation}. {@code false} before the first capture.
     */
    public static boolean cameraViewProjection(Matrix4f target) {
        if (!captured) return false;
        target.set(PLAIN).mul(VIEW_ROTATION);
        return true;
    }

    /**
     * The point {@code distance} blocks down the camera's view axis, as an offset from the eye.
     * {@code null} before the first capture.
     */
    public static @Nullable Vector3f ahead(float distance) {
        if (!captured) return null;
        // Map the view-space point back through the captured matrices, then perspective-divide.
        Matrix4f inverse = new Matrix4f(PLAIN).invert().mul(PROJECTION).invert();
        // The view axis is negative z, and w=1 marks this as a point rather than a direction.
        Vector4f point = new Vector4f(0f, 0f, -distance, 1f);
        inverse.transform(point);
        new Matrix4f(VIEW_ROTATION).invert().transform(point);
        // Dividing by w undoes the projective scaling that the projection inverse leaves behind.
        return new Vector3f(point.x / point.w, point.y / point.w, point.z / point.w);
    }
}
