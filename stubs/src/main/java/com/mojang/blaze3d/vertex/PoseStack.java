// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** The current model transform. */
public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    /** The transform on top of the stack. */
    public record Pose(Matrix4f pose) {
    }

    public Pose last() {
        return pose;
    }

    public void translate(float x, float y, float z) {
        pose.pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        pose.pose().scale(x, y, z);
    }
}
