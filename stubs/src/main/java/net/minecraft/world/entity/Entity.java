// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A thing in the level: position, motion, rotation and box; moves by its delta movement each tick. */
public class Entity {
    /**
     * Only the removal flag is kept in this stub; the reason passed to remove is ignored.
     */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private static int nextId;

    private final EntityType<?> type;
    private final Level level;
    private int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Entity vehicle;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public double fallDistance;
    public boolean horizontalCollision;
    public boolean noPhysics;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** One game tick: remembers the old position and moves by the delta movement. */
    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        move(deltaMovement);
    }

    /**
     * Moves by {@code delta}; walking into a block stops the horizontal part, falling adds to the fall distance,
     * landing on a block of the level stops the fall.
     */
    public void move(Vec3 delta) {
        // Only the box shifted sideways is checked, and a hit drops all horizontal motion, with
        // none of the game's step-up or sliding along walls.
        horizontalCollision = !noPhysics && level != null && (delta.x != 0 || delta.z != 0)
                && !level.noCollision(this, getBoundingBox().move(delta.x, 0, delta.z));
        if (horizontalCollision) delta = new Vec3(0, delta.y, 0);
        Vec3 to = position.add(delta);
        AABB below = getBoundingBox().move(delta.x, delta.y - 1.0E-3, delta.z);
        if (!noPhysics && level != null && delta.y <= 0 && !level.noCollision(this, below)) {
            to = new Vec3(to.x, Math.max(to.y, Math.floor(to.y - 1.0E-3) + 1), to.z);
            onGround = true;
            fallDistance = 0;
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        } else {
            onGround = false;
            if (delta.y < 0) fallDistance -= delta.y;
        }
        setPos(to);
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    /**
     * Gives the type id's path, unlike the game, which uses a custom name or the type's
     * description.
     */
    public Component getName() { return Component.literal(EntityType.getKey(type).getPath()); }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public int getBlockX() { return (int) Math.floor(getX()); }
    public int getBlockY() { return (int) Math.floor(getY()); }
    public int getBlockZ() { return (int) Math.floor(getZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    public Vec3 getPosition(float partial) {
        return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial);
    }

    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void setPos(Vec3 pos) { this.position = pos; }

    /** Places it, old position included, with a facing. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    /**
     * Clamps to -90..90 here; the game's setter does not clamp, only turn does.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90, Math.min(90, xRot)); }

    /** Turns by a mouse delta, 0.15 degrees a unit. */
    public void turn(double yRot, double xRot) {
        setXRot(getXRot() + (float) xRot * 0.15F);
        setYRot(getYRot() + (float) yRot * 0.15F);
    }
    public float getViewYRot(float partial) { return yRotO + (yRot - yRotO) * partial; }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public float getBbWidth() { return type.width(); }
    public float getBbHeight() { return type.height(); }
    /**
     * Always 85% of box height here; the game gives players 1.62 where this gives 1.53.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partial) {
        Vec3 at = getPosition(partial);
        return at.add(0, getEyeHeight(), 0);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(xRot, getViewYRot(partial)); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void remove(RemovalReason reason) { removed = true; }
    /**
     * Always false here, whereas the game reads the entity's invisible flag.
     */
    public boolean isInvisible() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public void startRiding(Entity vehicle) { this.vehicle = vehicle; }

    /** The fluid at the feet and eyes, as the level holds it. */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isInLava() { return level != null && level.getFluidState(blockPosition()).is(Identifier.withDefaultNamespace("lava")); }
    public boolean isEyeInFluid(Identifier tag) { return level != null && level.getFluidState(BlockPos.containing(getEyePosition())).is(tag); }

    /**
     * Always the maximum here; the game tracks air spent under water.
     */
    public int getAirSupply() { return getMaxAirSupply(); }
    public int getMaxAirSupply() { return 300; }

    public DamageSources damageSources() { return new DamageSources(); }
}
