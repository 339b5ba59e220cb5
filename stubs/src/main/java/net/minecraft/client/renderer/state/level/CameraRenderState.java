// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** The camera as extracted for one frame; null matrices and position until the first extraction. */
public class CameraRenderState {
    public Vec3 pos;
    public float xRot;
    public float yRot;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix;
    public Matrix4f viewRotationMatrix;
}
