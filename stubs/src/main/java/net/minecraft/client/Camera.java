// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The view: its position and view-projection matrix, which the host sets each frame. */
public class Camera {
    public boolean initialized;
    public Vec3 position = Vec3.ZERO;
    public final Matrix4f viewRotationProjection = new Matrix4f();
    private boolean detached;
    private float yRot, xRot;

    /** Places the view at the entity's eyes, facing where it faces; the stand-in does not back it off in third person. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.detached = detached;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
        initialized = true;
    }

    protected void setRotation(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    protected void setPosition(Vec3 position) { this.position = position; }

    /** How far back the view may sit: the host pulls it in front of blocks; the stand-in has none to check. */
    protected float getMaxZoom(float distance) { return distance; }

    public boolean isInitialized() { return initialized; }

    public Vec3 position() { return position; }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) { return dest.set(viewRotationProjection); }
}
