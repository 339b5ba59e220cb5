// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** Takes vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** Colour packed as 0xAARRGGBB. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    /** A GUI vertex: the point moved by the pose, at depth 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y) {
        Vector2f point = pose.transformPosition(x, y, new Vector2f());
        return addVertex(point.x, point.y, 0.0F);
    }
}
