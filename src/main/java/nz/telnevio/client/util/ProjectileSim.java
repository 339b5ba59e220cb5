package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick projectile physics: gravity, then drag (or water drag while in a fluid), in world units per tick.
 */
public final class ProjectileSim {
    private ProjectileSim() {
    }

    /** Each tick: v -= (0, g, 0); v *= drag, using waterDrag instead while in a fluid. */
    public record Physics(double gravity, double drag, double waterDrag) {
        /**
         * All values are per tick. Drag multiplies the velocity after gravity is subtracted.
         */
        public static final Physics ARROW = new Physics(0.05, 0.99, 0.6);
        public static final Physics TRIDENT = new Physics(0.05, 0.99, 0.99);
        public static final Physics THROWN = new Physics(0.03, 0.99, 0.8);
        public static final Physics POTION = new Physics(0.05, 0.99, 0.8);
    }

    /**
     * points starts with the start position. At most one of hitEntity and hitBlock is non-null.
     */
    public record Flight(List<Vec3> points, Vec3 end, Entity hitEntity, BlockPos hitBlock, int ticks) {
    }

    /** A launch direction discovered by searching, along with the landing it produced. */
    public record LaunchSolution(Vec3 direction, Flight flight, double error) {
    }

    /** Picks physics for an entity type path by name; null when none matches. */
    public static Physics physicsFor(String idPath) {
        // Checks are substring matches, and the first match wins. Example: any path containing
        // "arrow" gets ARROW.
        if (idPath.contains("arrow")) return Physics.ARROW;
        if (idPath.contains("trident")) return Physics.TRIDENT;
        if (idPath.contains("potion") || idPath.contains("experience_bottle")) return Physics.POTION;
        if (idPath.contains("pearl") || idPath.contains("snowball") || idPath.contains("egg")) return Physics.THROWN;
        return null;
    }

    /** Projects a projectile's flight from its current position and velocity; null when un-simulatable. */
    public static Flight predict(Entity projectile, boolean hitEntities) {
        if (!(projectile instanceof Projectile)) return null;
        String idPath = EntityType.getKey(projectile.getType()).getPath();
        Physics physics = physicsFor(idPath);
        if (physics == null) return null;

        // 200 ticks is 10 seconds at 20 ticks per second.
        return simulate(projectile.position(), projectile.getDeltaMovement(), physics,
                ((Projectile) projectile).getOwner(), projectile, 200, hitEntities);
    }

    /**
     * Integrates from {@code start} with {@code velocity} until hitting a block ({@link ClipContext}
     * with the owner, or the local player, as context), a living entity (inflated boxes; the owner
     * excluded for its first ticks), or running out of ticks.
     */
    public static Flight simulate(Vec3 start, Vec3 velocity, Physics physics, Entity owner,
                                  Entity excluded, int maxTicks, boolean hitEntities) {
        Minecraft client = Minecraft.getInstance();
        List<Vec3> points = new ArrayList<>();
        Vec3 position = start;
        points.add(position);

        for (int tick = 1; tick <= maxTicks; tick++) {
            // The fluid is sampled at the position before the move, and any fluid counts.
            boolean inWater = !client.level.getFluidState(BlockPos.containing(position)).isEmpty();
            // Gravity comes before drag. Example for an arrow starting level: vy becomes -0.05 ×
            // 0.99 = -0.0495 after one tick.
            velocity = velocity.subtract(0, physics.gravity(), 0);
            velocity = velocity.scale(inWater ? physics.waterDrag() : physics.drag());
            Vec3 next = position.add(velocity);

            // Fluids never stop the flight. The owner, or the local player, is the collision
            // context.
            BlockHitResult blockHit = client.level.clip(new ClipContext(
                    position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    owner != null ? owner : client.player));
            // The segment is cut at the block hit, so the entity check below only covers the part
            // the projectile reaches.
            Vec3 stopAt = blockHit.getType() == HitResult.Type.MISS ? next : blockHit.getLocation();

            // Entities are checked first, so one standing in front of the hit block wins.
            if (hitEntities) {
                Entity hit = firstEntity(client, position, stopAt, owner, excluded, tick);
                if (hit != null) {
                    Vec3 hitPoint = hit.getBoundingBox().inflate(0.3).clip(position, stopAt).orElse(stopAt);
                    points.add(hitPoint);
                    return new Flight(points, hitPoint, hit, null, tick);
                }
            }
            if (blockHit.getType() != HitResult.Type.MISS) {
                points.add(blockHit.getLocation());
                return new Flight(points, blockHit.getLocation(), null, blockHit.getBlockPos(), tick);
            }

            position = next;
            points.add(position);
            // More than 16 blocks below the world floor, the flight ends with nothing hit.
            if (position.y < client.level.getMinY() - 16) break;
        }
        return new Flight(points, position, null, null, points.size() - 1);
    }

    /**
     * Finds the quickest launch direction whose flight lands on {@code targetBlock} within
     * {@code maxBlockDistance} of {@code targetCenter}, by searching near the analytic inverse of the
     * drag and gravity integration for each flight time. Each candidate is checked against the simulation.
     */
    public static LaunchSolution quickestLaunch(Vec3 muzzle, Vec3 projectileVelocity, double speed,
                                                Physics physics, Entity owner, Vec3 targetCenter,
                                                BlockPos targetBlock, int maxTicks, double maxBlockDistance) {
        LaunchSolution best = null;
        double drag = physics.drag();
        // The search stops once the flight time is two ticks past the best flight found.
        for (int ticks = 2; ticks <= maxTicks; ticks++) {
            if (best != null && ticks > best.flight().ticks() + 2) break;
            // Sum of drag^k for k = 1..n: displacement per unit of launch velocity. Example: drag
            // 0.99 and 10 ticks give 0.99 × (1 − 0.904382) / 0.01 ≈ 9.466.
            double distance = drag * (1 - Math.pow(drag, ticks)) / (1 - drag);
            Vec3 delta = targetCenter.subtract(muzzle);
            double vx = delta.x / distance;
            double vz = delta.z / distance;
            // Adds back the gravity drop of g·drag·(n − distance)/(1 − drag). Air drag is assumed
            // for the whole flight, with no water.
            double vyFixed = delta.y + drag * physics.gravity() * (ticks - distance) / (1 - drag);
            double vy = vyFixed / distance;
            // The shooter's velocity is added back to the launch velocity below, so it is removed
            // here.
            Vec3 wanted = new Vec3(vx, vy, vz).subtract(projectileVelocity);
            // A near-zero vector cannot be normalised.
            if (wanted.lengthSqr() < 1.0e-6) continue;
            // Only flight times whose required launch speed is within 0.22 of the real speed are
            // tried.
            if (Math.abs(wanted.length() - speed) > 0.22) continue;
            Vec3 nominal = wanted.normalize();

            // base[0] is used as yaw and base[1] as pitch.
            float[] base = Rotations.toward(Vec3.ZERO, nominal);
            // A 3×3 grid of ±2 degrees around the nominal direction, so 9 simulations per flight
            // time.
            for (int yawStep = -2; yawStep <= 2; yawStep += 2) {
                for (int pitchStep = -2; pitchStep <= 2; pitchStep += 2) {
                    Vec3 direction = Vec3.directionFromRotation(base[1] + pitchStep, base[0] + yawStep);
                    // Entity hits stay on, so a flight blocked by an entity has no hitBlock and is
                    // rejected.
                    Flight flight = simulate(muzzle, direction.scale(speed).add(projectileVelocity),
                            physics, owner, null, Math.min(maxTicks, ticks + 4), true);
                    if (flight.hitBlock() == null || !flight.hitBlock().equals(targetBlock)) continue;
                    double error = flight.end().distanceTo(targetCenter);
                    if (error > maxBlockDistance) continue;
                    // Fewer ticks win. On equal ticks, the smaller error wins.
                    if (best == null || flight.ticks() < best.flight().ticks()
                            || (flight.ticks() == best.flight().ticks() && error < best.error())) {
                        best = new LaunchSolution(direction, flight, error);
                    }
                }
            }
        }
        // Null when no candidate lands on the target block within the allowed distance.
        return best;
    }

    /** Nearest living entity whose (slightly inflated) box the segment clips, owner skipped early on. */
    private static Entity firstEntity(Minecraft client, Vec3 from, Vec3 to, Entity owner, Entity excluded, int tick) {
        // Inflated by 0.5, more than the 0.3 added to entity boxes, so every box that could clip
        // the segment is a candidate.
        AABB sweep = new AABB(from, to).inflate(0.5);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : client.level.getEntities(excluded, sweep,
                candidate -> candidate instanceof LivingEntity && candidate.isAlive() && !candidate.isSpectator())) {
            // The owner is skipped for ticks 1 to 4, so a fresh projectile does not hit its
            // shooter.
            if (entity == owner && tick < 5) continue;
            Optional<Vec3> clip = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = entity;
                }
            }
        }
        return best;
    }
}
