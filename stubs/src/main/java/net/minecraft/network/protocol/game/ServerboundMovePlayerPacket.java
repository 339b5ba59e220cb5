// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import nz.telnevio.client.mixin.MovePacketAccessor;

/** The player's position and/or rotation, sent to the server; implements the project's accessor as its mixin does. */
public abstract class ServerboundMovePlayerPacket implements Packet<Object>, MovePacketAccessor {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final float yRot;
    protected final float xRot;
    /**
     * Left non-final so temple$setOnGround can overwrite it after the packet is built; Minecraft
     * declares this field final, like the others here.
     */
    protected boolean onGround;
    protected final boolean horizontalCollision;
    protected final boolean hasPos;
    protected final boolean hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
            boolean horizontalCollision, boolean hasPos, boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public boolean hasPosition() { return hasPos; }

    public boolean hasRotation() { return hasRot; }

    public double getX(double fallback) { return hasPos ? x : fallback; }

    public double getY(double fallback) { return hasPos ? y : fallback; }

    public double getZ(double fallback) { return hasPos ? z : fallback; }

    public float getYRot(float fallback) { return hasRot ? yRot : fallback; }

    public float getXRot(float fallback) { return hasRot ? xRot : fallback; }

    public boolean isOnGround() { return onGround; }

    @Override
    public void temple$setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean horizontalCollision() { return horizontalCollision; }

    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, 0, 0, onGround, horizontalCollision, true, false);
        }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            super(0, 0, 0, yRot, xRot, onGround, horizontalCollision, false, true);
        }
    }
}
