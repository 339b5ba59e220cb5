// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

/** How far the legs have swung. */
public class WalkAnimationState {
    private float position;
    private float positionO;
    private float speed;
    private float speedO;

    /** One tick of walking {@code step} far. */
    public void update(float step) {
        positionO = position;
        position += step;
        speedO = speed;
        speed = step;
    }

    public float speed(float partial) { return speedO + (speed - speedO) * partial; }

    public float position(float partial) { return positionO + (position - positionO) * partial; }
}
