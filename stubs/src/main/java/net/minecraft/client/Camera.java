// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The view: its position and view-projection matrix, which the host sets each frame. */
public class Camera {
    public boolean initialized;
    public Vec3 position = Vec3.ZERO;
    public final Matrix4f viewRotationProjection = new Matrix4f();

    public boolean isInitialized() { return initialized; }

    public Vec3 position() { return position; }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) { return dest.set(viewRotationProjection); }
}
