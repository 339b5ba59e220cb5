// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float lengthSquared() { return x * x + y * y; }

    public Vec2 normalized() {
        float l = (float) Math.sqrt(lengthSquared());
        return l < 1.0E-4F ? new Vec2(0, 0) : new Vec2(x / l, y / l);
    }
}
