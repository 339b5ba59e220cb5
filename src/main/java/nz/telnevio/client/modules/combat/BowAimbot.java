package nz.telnevio.client.modules.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.AimSmoother;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.Rotations;
import nz.telnevio.client.util.SilentShot;
import nz.telnevio.client.util.TargetFilter;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Auto-aims bows, crossbows and tridents, solving gravity for the arc so the shot lands where the
 * target will be. Bows and tridents track as the draw builds; a loaded crossbow aims at once.
 */
public final class BowAimbot extends nz.telnevio.module.Module {

    private static final double GRAVITY = 0.05;
    private static final double DRAG = 0.99;

    private final ModeSetting mode = this.add(new ModeSetting("Mode", List.of("Silent", "Camera"), "Silent")
            .describe("Silent turns only the shot: your view stays where it is and the projectile leaves toward the target. Camera turns your view onto the aim while you draw."));
    private final NumberSetting range = this.add(new NumberSetting("Range", 60.0, 5.0, 120.0, 1.0, " m").describe("Maximum target distance."));
    private final NumberSetting fov = this.add(new NumberSetting("FOV", 120.0, 10.0, 360.0, 10.0, "°").describe("Only targets within this angle of your crosshair. 360 shoots in any direction."));
    private final ModeSetting priority = this.add(new ModeSetting("Priority", List.of("Angle", "Distance", "Health"), "Angle").describe("Angle picks the target nearest your crosshair. Distance picks the closest. Health picks the lowest health."));
    private final BoolSetting predict = this.add(new BoolSetting("Predict movement", true).describe("Aims where a moving target will be when the projectile arrives."));
    private final NumberSetting speed = this.add(new NumberSetting("Turn speed", 40.0, 5.0, 180.0, 5.0, "°/t")
            .describe("How fast the view turns onto the aim.").visibleWhen(() -> mode.is("Camera")));

    // The settings below are listed under the Targets group.
    {
        this.group("Targets");
    }

    private final EntitySelection targets = this.add(
            new EntitySelection("Targets", defaults()).describe("Which entities to shoot at. Players and hostile mobs by default. In the picker, type a category such as monster and press All to add a whole group."));
    private final BoolSetting ignoreFriends = this.add(new BoolSetting("Ignore friends", true).describe("Never aim at players on your friends list."));
    private final BoolSetting ignoreInvisible = this.add(new BoolSetting("Ignore invisible", false).describe("Skip invisible entities."));
    private final BoolSetting throughWalls = this.add(new BoolSetting("Through walls", false).describe("Also aim at targets you cannot see."));

    private static List<String> defaults() {
        List<String> list = new ArrayList<>();
        list.add("minecraft:player");
        list.addAll(EntityCatalog.idsInCategory("monster"));
        return list;
    }
    private final TargetFilter filter = TargetFilter
            .of(targets).ignoreFriends(ignoreFriends::get).ignoreInvisible(ignoreInvisible::get);

    /** Recent positions of every living entity in range, used to estimate its velocity when it turns or strafes. */
    private final Map<Integer, ArrayDeque<Vec3>> history = new HashMap<>();
    private static final int HISTORY = 20;

    /** The entity last aimed at, returned by {@link #target()}. */
    private LivingEntity aimedAt;
    private long aimedAtMillis;

    public BowAimbot() {
        super("Bow Aimbot", Category.COMBAT, "Aims your bow, crossbow or trident at the nearest target, leading it and allowing for the drop over distance.");
        this.on(TickEvent.class, event -> tick());
        SilentShot.setAim(this::silentAim);
    }

    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            this.history.clear();
            return;
        }
        this.record(minecraft, player);

        ItemStack inUse = player.getUseItem();
        boolean drawing = player.isUsingItem() && (inUse.getItem() instanceof BowItem || inUse.getItem() instanceof TridentItem);
        boolean crossbowReady = CrossbowItem.isCharged(player.getMainHandItem()) || CrossbowItem.isCharged(player.getOffhandItem());
        if (!drawing && !crossbowReady) return;

        LivingEntity target = this.pick(player);
        if (target != null) {
            this.aimedAt = target;
            this.aimedAtMillis = System.currentTimeMillis();
        }

        if (this.mode.is("Camera") && minecraft.gui.screen() == null) {
            // Solve one tick ahead, treating a bow as fully drawn.
            float[] rotation = this.aim(player, 1, true);
            if (rotation == null) return;
            Vec3 direction = Vec3.directionFromRotation(rotation[1], rotation[0]);
            Vec3 lookAt = player.getEyePosition().add(direction.scale(64.0));
            AimSmoother.look(player, lookAt, this.speed.getFloat(), 0.4f);
        }
    }

    /** The entity we last aimed at, or null once it is dead, gone or not aimed at for 8 seconds. */
    public LivingEntity target() {
        LivingEntity target = this.aimedAt;
        if (!this.isEnabled() || target == null || !target.isAlive()
                || System.currentTimeMillis() - this.aimedAtMillis > 8000L) return null;
        if (target.level() != Minecraft.getInstance().level) return null;
        return target;
    }

    /** Rotation to fire at for a Silent shot, or null to leave it alone. */
    private float[] silentAim(LocalPlayer player) {
        if (!this.isEnabled() || !this.mode.is("Silent")) return null;
        if (Minecraft.getInstance().level == null) return null;
        return this.aim(player, 0, false);
    }

    /**
     * The rotation to release at, written as {yaw, pitch}, or null if nothing is charged or nothing is
     * in range. {@code ticksAhead} rolls the draw time and the prediction forward by that many ticks.
     *
     * <p>{@code fullCharge} treats a bow as at least fully drawn.
     */
    private float[] aim(LocalPlayer player, int ticksAhead, boolean fullCharge) {
        double launchSpeed;
        double gravity = GRAVITY;
        ItemStack using = player.getUseItem();

        if (player.isUsingItem() && using.getItem() instanceof BowItem) {
            int ticks = player.getTicksUsingItem() + ticksAhead;
            if (fullCharge) ticks = Math.max(ticks, 20);
            float power = BowItem.getPowerForTime(ticks);
            launchSpeed = power * 3.0;
            if (launchSpeed < 0.3) return null;
        } else if (player.isUsingItem() && using.getItem() instanceof TridentItem) {
            launchSpeed = 2.5;
        } else {
            ItemStack loaded = CrossbowItem.isCharged(player.getMainHandItem()) ? player.getMainHandItem() : player.getOffhandItem();
            if (!CrossbowItem.isCharged(loaded)) return null;
            ChargedProjectiles projectiles = loaded.get(DataComponents.CHARGED_PROJECTILES);
            boolean rocket = projectiles != null && projectiles.contains(Items.FIREWORK_ROCKET);
            launchSpeed = rocket ? 1.6 : 3.15;
            gravity = rocket ? 0.0 : GRAVITY;
        }

        LivingEntity target = this.pick(player);
        if (target != null) {
            this.aimedAt = target;
            this.aimedAtMillis = System.currentTimeMillis();
        }
        return target == null ? null : this.solve(player, target, launchSpeed, gravity, ticksAhead);
    }

    private float[] solve(LocalPlayer player, LivingEntity target, double launchSpeed, double gravity, int ticksAhead) {
        Vec3 origin = new Vec3(player.getX(), player.getEyeY() - 0.1, player.getZ());
        Vec3 motion = player.position().subtract(player.xo, player.yo, player.zo);
        Vec3 vel = new Vec3(motion.x, player.onGround() ? 0.0 : motion.y, motion.z);
        float[] rotation = null;
        double previousFlightTime = 0.0;
        for (int iteration = 0; iteration < 5; iteration++) {
            Vec3 aimPoint = this.predict(player, target, previousFlightTime + ticksAhead);
            float yaw = Rotations.toward(origin, aimPoint.subtract(vel.scale(previousFlightTime)))[0];
            double[] shot = pitchFor(origin, aimPoint, yaw, launchSpeed, gravity, vel);
            if (shot == null) break;
            rotation = new float[]{yaw, (float) shot[0]};
            previousFlightTime = shot[1];
        }
        return rotation;
    }

    /** Records the position of every living entity in range; runs every tick. */
    private void record(Minecraft minecraft, LocalPlayer player) {
        double reach = this.range.get() + 16;
        for (Entity other : minecraft.level.entitiesForRendering()) {
            if (!(other instanceof LivingEntity)
                    || other == player || other.distanceToSqr(player) > reach * reach) continue;
            ArrayDeque<Vec3> deque = this.history.computeIfAbsent(other.getId(), key -> new ArrayDeque<>());
            Vec3 pos = other.position();
            // A jump of more than 8 blocks starts the history over.
            if (!deque.isEmpty() && deque.peekLast().distanceToSqr(pos) > 8.0 * 8.0) deque.clear();
            deque.addLast(pos);
            while (deque.size() > HISTORY) deque.removeFirst();
        }
        if (minecraft.player.tickCount % 40 == 0) {
            this.history.keySet().removeIf(key -> minecraft.level.getEntity(key) == null);
        }
    }

    /**
     * Where the target's vertical centre will be after the given flight time. {@code flightTicks} may be
     * fractional: the aim solve samples the target where the arcing projectile crosses it.
     *
     * <p>Velocity is read over two windows: the last three ticks and the whole recorded history. When the
     * target keeps reversing its sideways movement, the short-term velocity is blended toward the longer
     * average, more so the further ahead we look.
     *
     * <p>Gliding targets are led in a straight line. Others stop at walls, and airborne ones fall with
     * gravity until they reach the floor beneath them.
     */
    private Vec3 predict(LocalPlayer player, LivingEntity target, double flightTicks) {
        Vec3 position = target.position();
        double halfHeight = target.getBbHeight() * 0.5;
        // Without prediction, or with no time ahead, aim at the current position.
        if (!this.predict.get() || flightTicks <= 0.0) return position.add(0, halfHeight, 0);

        ArrayDeque<Vec3> deque = this.history.get(target.getId());
        List<Vec3> samples = deque == null ? List.of() : new ArrayList<>(deque);
        Vec3 recent = position.subtract(target.xo, target.yo, target.zo);
        Vec3 velocity = velocityOver(samples, 3, recent);
        Vec3 baseline = velocityOver(samples, samples.size() - 1, velocity);

        if (target.isFallFlying()) return clipMove(position, position.add(velocity.scale(flightTicks)), target).add(0, halfHeight, 0);

        // Count reversals of sideways movement, relative to the line from the player, across the history.
        Vec3 toTarget = position.subtract(player.position());
        Vec3 across = new Vec3(-toTarget.z, 0, toTarget.x);
        Vec3 strafe = across.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : across.normalize();
        int reversals = 0;
        int last = 0;
        for (int i = 1; i < samples.size(); i++) {
            double side = samples.get(i).subtract(samples.get(i - 1)).dot(strafe);
            int sign = Math.abs(side) < 0.03 ? 0 : (side > 0 ? 1 : -1);
            if (sign == 0) continue;
            if (last != 0 && sign != last) reversals++;
            last = sign;
        }

        Vec3 xzVelocity = new Vec3(velocity.x, 0, velocity.z);
        if (reversals >= 2) {
            // Average ticks between reversals; the further the flight reaches past it, the more the long-term velocity counts.
            double turnHorizon = Math.max(1.0, (double) Math.max(1, samples.size() - 1) / reversals);
            double trust = Math.min(1.0, flightTicks / turnHorizon);
            Vec3 baselineXz = new Vec3(baseline.x, 0, baseline.z);
            xzVelocity = xzVelocity.add(baselineXz.subtract(xzVelocity).scale(trust));
        }
        Vec3 projected = position.add(xzVelocity.scale(flightTicks));
        Vec3 land = clipMove(position, projected, target);

        // Airborne targets follow gravity and drag down to the floor beneath them.
        double feetY = position.y;
        if (!target.onGround()) {
            double groundY = floorUnder(land, position.y);
            double vy = recent.y;
            int whole = (int) Math.ceil(flightTicks);
            double previousFeetY = feetY;
            for (int s = 0; s < whole; s++) {
                previousFeetY = feetY;
                feetY += vy;
                vy = (vy - 0.08) * 0.98;
                if (feetY <= groundY) {
                    feetY = groundY;
                    previousFeetY = Math.max(previousFeetY, groundY);
                    break;
                }
            }
            // Interpolate within the last step for a fractional flight time.
            double fraction = flightTicks - Math.floor(flightTicks);
            if (fraction > 0.0 && feetY > groundY) feetY = previousFeetY + (feetY - previousFeetY) * fraction;
        }
        return new Vec3(land.x, feetY + halfHeight, land.z);
    }

    /** Average per-tick velocity across the last {@code span} intervals, or the fallback if there is no window yet. */
    private static Vec3 velocityOver(List<Vec3> samples, int span, Vec3 fallback) {
        if (span < 1 || samples.size() < span + 1) return fallback;
        Vec3 newest = samples.get(samples.size() - 1);
        Vec3 oldest = samples.get(samples.size() - 1 - span);
        return newest.subtract(oldest).scale(1.0 / span);
    }

    /** Where {@code to} really is if the target's path from {@code from} meets terrain first. */
    private static Vec3 clipMove(Vec3 from, Vec3 to, LivingEntity target) {
        // Cast the ray a little above the feet.
        Vec3 lift = new Vec3(0, Math.min(0.5, target.getBbHeight() * 0.3), 0);
        ClipContext clip = new ClipContext(from.add(lift), to.add(lift),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target);
        BlockHitResult result = target.level().clip(clip);
        if (result.getType() != HitResult.Type.BLOCK) return to;
        // Back off along the path by half the body width so the target does not overlap the wall it hit.
        Vec3 stopped = result.getLocation().subtract(lift);
        Vec3 heading = to.subtract(from);
        double distance = heading.length();
        if (distance < 1.0E-6) return from;
        return stopped.subtract(heading.scale(Math.min(1.0, (target.getBbWidth() * 0.5) / distance)));
    }

    /** The first floor below {@code fromY + 0.5} at the given position, or {@code fromY - 64} if none is within 64 blocks. */
    private static double floorUnder(Vec3 at, double fromY) {
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 top = new Vec3(at.x, fromY + 0.5, at.z);
        BlockHitResult result = level.clip(new ClipContext(
                top, top.add(0, -64, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                Minecraft.getInstance().player));
        return result.getType() == HitResult.Type.BLOCK ? result.getLocation().y : fromY - 64;
    }

    /** Finds the pitch whose arc reaches the target, returned as {pitch, flightTicks} -- or null. */
    private static double[] pitchFor(Vec3 origin, Vec3 target, float yaw, double launchSpeed, double gravity, Vec3 firingVelocity) {
        double horizontal = Math.hypot(target.x - origin.x, target.z - origin.z);
        // Scan down from straight up for two pitches whose arcs bracket the target height, then bisect.
        double highPitch = 89.0;
        double[] high = fly(origin, yaw, highPitch, launchSpeed, gravity, firingVelocity, horizontal);
        for (double pitch = 88.0; pitch >= -89.0; pitch -= 1.0) {
            double[] low = fly(origin, yaw, pitch, launchSpeed, gravity, firingVelocity, horizontal);
            if (high != null && low != null && (high[0] - target.y) * (low[0] - target.y) <= 0.0) {
                double hi = highPitch;
                double lo = pitch;
                double[] bestResult = low;
                for (int step = 0; step < 20; step++) {
                    double mid = (hi + lo) / 2;
                    double[] result = fly(origin, yaw, mid, launchSpeed, gravity, firingVelocity, horizontal);
                    if (result == null) break;
                    bestResult = result;
                    if ((result[0] - target.y) * (low[0] - target.y) <= 0.0) hi = mid; else lo = mid;
                }
                return new double[]{(hi + lo) / 2, bestResult[1]};
            }
            high = low;
            highPitch = pitch;
        }
        return null;
    }

    /**
     * Simulates one shot and returns {height, flightTicks} where it reaches the target's horizontal
     * distance, or null if it never gets there.
     */
    private static double[] fly(Vec3 origin, float yaw, double pitch, double launchSpeed, double gravity, Vec3 firingVelocity, double targetDistance) {
        // The projectile inherits the shooter's velocity.
        Vec3 direction = Vec3.directionFromRotation((float) pitch, yaw);
        Vec3 velocity = direction.scale(launchSpeed).add(firingVelocity);
        double height = origin.y, time = 0.0, x = 0.0, z = 0.0;
        for (int tick = 1; tick <= 200; tick++) {
            double nx = x + velocity.x, ny = height + velocity.y, nz = z + velocity.z;
            double previous = Math.hypot(x, z), now = Math.hypot(nx, nz);
            if (now >= targetDistance) {
                double fraction = now - previous < 1.0E-9 ? 1.0 : (targetDistance - previous) / (now - previous);
                return new double[]{height + (ny - height) * fraction, time + fraction};
            }
            // Horizontal progress has stopped, so the distance will never be reached.
            if (now <= previous && tick > 1) return null;
            x = nx;
            height = ny;
            z = nz;
            time = tick;
            velocity = new Vec3(velocity.x * DRAG, velocity.y * DRAG - gravity, velocity.z * DRAG);
            if (height < origin.y - 128) return null;
        }
        return null;
    }

    private LivingEntity pick(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 forward = player.getLookAngle();
        double rangeSq = this.range.get() * this.range.get();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity candidate)) continue;
            if (candidate.distanceToSqr(eye) > rangeSq || !this.filter.accepts(player, candidate)) continue;
            if (!this.throughWalls.get() && !player.hasLineOfSight(candidate)) continue;
            double off = Math.toDegrees(Math.acos(Mth.clamp(forward.dot(candidate.getBoundingBox().getCenter().subtract(eye).normalize()), -1, 1)));
            if (this.fov.get() < 360.0 && off > this.fov.get() / 2.0) continue;
            double score = switch (this.priority.get()) {
                case "Distance" -> candidate.distanceToSqr(eye);
                case "Health" -> candidate.getHealth() + candidate.getAbsorptionAmount();
                default -> off;
            };
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }
}
