package nz.telnevio.client.modules.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.AimSmoother;
import nz.telnevio.client.util.DetachedCamera;
import nz.telnevio.client.util.HitTiming;
import nz.telnevio.client.util.Hotbar;
import nz.telnevio.client.util.LegitAim;
import nz.telnevio.client.util.Rotations;
import nz.telnevio.client.util.TargetFilter;
import nz.telnevio.event.TickEvent;
import nz.telnevio.event.WorldLeaveEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.util.RotationPriority;
import nz.telnevio.util.TickCooldown;

/**
 * Attacks nearby entities automatically, with silent, client-side or no rotation, and an optional
 * legit mode that turns the real camera and only attacks with the crosshair on the target.
 */
public final class KillAura extends Module {

    private final ModeSetting mode;
    private final NumberSetting range;
    private final NumberSetting wallRange;
    private final NumberSetting aimRange;
    private final NumberSetting fov;
    private final ModeSetting priority;
    private final NumberSetting switchDelay;
    private final NumberSetting maxTargets;
    private final EntitySelection targets;
    private final BoolSetting ignoreFriends;
    private final BoolSetting ignoreInvisible;
    private final BoolSetting ignoreNaked;
    private final NumberSetting ignoreNew;
    private final ModeSetting timing;
    private final NumberSetting cooldown;
    private final NumberSetting attackJitter;
    private final NumberSetting minCps;
    private final NumberSetting maxCps;
    private final NumberSetting hitCharge;
    private final BoolSetting waitForCrit;
    private final BoolSetting onlyWeapon;
    private final BoolSetting pauseWhileUsing;
    private final ModeSetting rotation;
    private final NumberSetting rotationSpeed;
    private final NumberSetting smoothing;
    private final ModeSetting aimPoint;
    private final NumberSetting hitAngle;
    private final ModeSetting swing;
    private final BoolSetting legit;
    private final Object paid;

    private final TargetFilter filter;
    private final List<LivingEntity> engaged = new ArrayList<>();
    private LivingEntity current;
    private final TickCooldown attack = new TickCooldown();
    private boolean jittered;
    private final TickCooldown switchHold = new TickCooldown();
    private int switchIndex;
    /** Client tick until which the aim is held and this module does not turn the camera. */
    private int aimHeldUntil;
    /** Tick of the last attack this aura performed. */
    public int lastHitTick() { return lastHitTick; }
    private int lastHitTick = -1000;
    /** The last rotation target and the yaw and pitch last wanted for it. */
    private LivingEntity wantTarget;

    private float lastWantYaw;

    private float lastWantPitch;

    public KillAura() {
        super("Kill Aura", Category.COMBAT, "Attacks entities in range automatically, with silent rotations. Intended for servers that allow combat mods.");

        group("General");
        legit = add(new BoolSetting("Legit", false)
            .describe("Only targets visible entities within vanilla reach and a 120° view cone, turns your real camera onto them and only attacks when your crosshair is on them. One target at a time with a normal swing."));
        paid = null;
        mode = add(new ModeSetting("Mode", List.of("Single", "Switch", "Multi"), "Single")
            .describe("Single stays on one target until it dies or leaves range. Switch cycles between targets. Multi hits several targets per swing."));
        range = add(new NumberSetting("Range", 3.2, 2.5, 6.0, 0.05, " m")
            .describe("Attack reach, measured from your eyes to the target's hitbox. Vanilla reach is 3."));
        wallRange = add(new NumberSetting("Wall range", 0.0, 0.0, 6.0, 0.1, " m")
            .describe("Reach for targets behind walls. 0 never attacks through walls."));
        aimRange = add(new NumberSetting("Aim range", 1.0, 0.0, 4.0, 0.25, " m")
            .describe("Starts turning toward targets this far beyond attack range, so the first hit is not delayed."));
        fov = add(new NumberSetting("FOV", 360.0, 30.0, 360.0, 10.0, "°")
            .describe("Only targets within this angle in front of you. 360 targets in all directions."));
        priority = add(new ModeSetting("Priority", List.of("Distance", "Health", "Angle", "Armor", "Hurt time"), "Distance")
            .describe("Distance picks the closest. Health picks the lowest health. Angle picks the one nearest your crosshair. Armor picks the weakest armour. Hurt time picks whoever can take damage soonest."));
        switchDelay = add(new NumberSetting("Switch delay", 250.0, 50.0, 1000.0, 25.0, " ms")
            .describe("How long to stay on each target before switching.")
            .visibleWhen(() -> mode.is("Switch")));
        maxTargets = add(new NumberSetting("Max targets", 3.0, 2.0, 8.0, 1.0, "")
            .describe("How many entities get hit per swing.")
            .visibleWhen(() -> mode.is("Multi")));

        group("Targets");
        targets = add(new EntitySelection("Targets", List.of("minecraft:player"))
            .describe("Which entities to attack. Players by default. In the picker, type a category such as monster or creature and press All to add a whole group."));
        ignoreFriends = add(new BoolSetting("Ignore friends", true)
            .describe("Never attack players on your friends list."));
        ignoreInvisible = add(new BoolSetting("Ignore invisible", false)
            .describe("Skip invisible entities."));
        ignoreNaked = add(new BoolSetting("Ignore naked", false)
            .describe("Skip players with no armour, which usually means new spawns or bots."));
        ignoreNew = add(new NumberSetting("Ignore new", 0.0, 0.0, 100.0, 5.0, " ticks")
            .describe("Skip entities that appeared less than this long ago, such as players who just teleported in."));

        group("Timing");
        timing = add(new ModeSetting("Timing", List.of("Cooldown", "CPS"), "Cooldown")
            .describe("Cooldown waits for a full attack charge. CPS clicks at a set rate and sends the real hit on the clicks where it can deal damage."));
        cooldown = add(new NumberSetting("Attack cooldown", 100.0, 50.0, 100.0, 1.0, "%")
            .describe("Required attack charge before each hit. 100% deals full damage.")
            .visibleWhen(() -> timing.is("Cooldown")));
        attackJitter = add(new NumberSetting("Attack jitter", 40.0, 0.0, 300.0, 10.0, " ms")
            .describe("Adds a random delay after the attack is charged so hits are not perfectly regular.")
            .visibleWhen(() -> timing.is("Cooldown")));
        minCps = add(new NumberSetting("Min CPS", 9.0, 1.0, 20.0, 0.5, "")
            .describe("Lowest clicks per second.")
            .visibleWhen(() -> timing.is("CPS")));
        maxCps = add(new NumberSetting("Max CPS", 12.0, 1.0, 20.0, 0.5, "")
            .describe("Highest clicks per second. Each click uses a random rate between min and max.")
            .visibleWhen(() -> timing.is("CPS")));
        hitCharge = add(new NumberSetting("Hit charge", 90.0, 0.0, 100.0, 5.0, "%")
            .describe("Attack charge a click needs to send a real hit. Clicks before that, or while the target cannot take damage yet, only animate your hand, so every hit that is sent lands. Over 90% deals full damage and allows crits.")
            .visibleWhen(() -> timing.is("CPS")));
        waitForCrit = add(new BoolSetting("Wait for crit", true)
            .describe("While airborne, waits until you are falling so the hit is a critical."));
        onlyWeapon = add(new BoolSetting("Only with weapon", false)
            .describe("Only attack while holding a sword, axe, mace, trident or spear."));
        pauseWhileUsing = add(new BoolSetting("Pause while using", true)
            .describe("Pauses while eating, drinking, blocking or drawing a bow."));

        group("Rotation");
        rotation = add(new ModeSetting("Rotation", List.of("Silent", "Client", "None"), "Silent")
            .describe("Silent rotates server-side only, leaving your camera free. Client turns your camera as well. None does not rotate."));
        rotationSpeed = add(new NumberSetting("Rotation speed", 60.0, 5.0, 180.0, 5.0, "°/t")
            .describe("Maximum turn per tick. Lower is smoother but slower to lock on.")
            .visibleWhen(() -> !rotation.is("None")));
        smoothing = add(new NumberSetting("Smoothing", 55.0, 0.0, 100.0, 5.0, "%")
            .describe("Slows the turn as it approaches the target instead of snapping. Higher is smoother but locks on slightly later.")
            .visibleWhen(() -> !rotation.is("None")));
        aimPoint = add(new ModeSetting("Aim point", List.of("Nearest", "Chest", "Head"), "Nearest")
            .describe("Where on the hitbox to aim. Nearest turns the least; Chest and Head are steadier.")
            .visibleWhen(() -> !rotation.is("None")));
        hitAngle = add(new NumberSetting("Hit angle", 12.0, 1.0, 90.0, 1.0, "°")
            .describe("How closely you must be facing the aim point before a hit is allowed.")
            .visibleWhen(() -> !rotation.is("None")));
        swing = add(new ModeSetting("Swing", List.of("Client", "Packet", "None"), "Client")
            .describe("Client plays the normal swing. Packet sends the swing to the server without animating your hand. None sends no swing."));

        rotationSpeed.visibleWhen(() -> legit.get() || !rotation.is("None"));
        smoothing.visibleWhen(() -> legit.get() || !rotation.is("None"));
        hideWhenLegit(legit, wallRange, fov, maxTargets, rotation, hitAngle, swing);

        filter = TargetFilter.of(targets)
                .ignoreFriends(ignoreFriends::get)
                .ignoreInvisible(ignoreInvisible::get)
                .ignoreNaked(ignoreNaked::get)
                .ignoreNew(ignoreNew::getInt);

        on(TickEvent.class, e -> tick());
        on(WorldLeaveEvent.class, e -> {
            current = null;
            engaged.clear();
            wantTarget = null;
            aimHeldUntil = 0;
            attack.clear();
            jittered = false;
        });
    }

    /** The entity currently engaged, or null while the aura is disabled. */
    public LivingEntity target() {
        return isEnabled() ? current : null;
    }

    /** Every target hit this tick, or none while the aura is disabled. */
    public java.util.List<LivingEntity> targets() {
        return isEnabled() ? java.util.List.copyOf(engaged) : java.util.List.of();
    }

    /** Whether the camera turns to the target, in Client rotation or Legit. */
    public boolean cameraAim() {
        return legit.get() || rotation.is("Client");
    }

    /** Holds the aim for {@code ticks} client ticks, during which this module does not turn the camera. */
    public void holdAim(LocalPlayer player, int ticks) {
        aimHeldUntil = player.tickCount + ticks;
    }

    private boolean aimHeld(LocalPlayer player) {
        return player.tickCount < aimHeldUntil;
    }

    /** Client ticks until the next attack is ready: the CPS timer, or vanilla's cooldown. */
    public int ticksUntilReady(LocalPlayer player) {
        if (timing.is("CPS")) return attack.left();
        float delay = player.getCurrentItemAttackStrengthDelay();
        return (int) Math.max(0, Math.ceil((cooldown.getFloat() / 100f - player.getAttackStrengthScale(0.5f)) * delay));
    }

    @Override
    protected void onDisable() {
        current = null;
        engaged.clear();
        attack.clear();
        jittered = false;
        aimHeldUntil = 0;
        wantTarget = null;
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        engaged.clear();
        attack.tick();
        switchHold.tick();
        if (player == null || mc.level == null || mc.gameMode == null) { current = null; return; }
        if (mc.gui.screen() != null) { current = null; return; }
        if (pauseWhileUsing.get() && player.isUsingItem()) { current = null; return; }
        if (onlyWeapon.get() && !holdingWeapon(player)) { current = null; return; }

        List<LivingEntity> candidates = candidates(player);
        if (candidates.isEmpty()) {
            current = null;
            attack.clear();
            jittered = false;
            return;
        }

        current = choose(candidates);

        // Legit turns the real camera unless the aim is held, and attacks only with the crosshair on the target.
        if (legit.get()) {
            if (!aimHeld(player)) AimSmoother.aim(player, current, entity -> aim(player, entity), rotationSpeed.getFloat(), smoothing.getFloat() / 100f);
            if (!LegitAim.onEntity(current) || !timingReady(player)) return;
        } else {
            // Aim before striking. In Client rotation a held aim leaves the camera alone.
            if (!rotation.is("None") && !(rotation.is("Client") && aimHeld(player))) rotate(player, current);
            if (!inReach(player, current) || !facing(player, current)) return;
            if (!timingReady(player)) return;
        }
        // Under CPS, a click without enough charge only swings the hand.
        boolean cps = timing.is("CPS");
        if (cps && player.getAttackStrengthScale(0.5f) < hitCharge.get() / 100.0) {
            if (cps) click(player);
            return;
        }
        // While airborne, wait until falling so the hit is a critical.
        if (waitForCrit.get() && !player.onGround() && Criticals.eligible(player)
                && !Criticals.ready(player) && !Criticals.packetCrits()
                && player.getDeltaMovement().y > -0.5) {
            if (cps) click(player);
            return;
        }

        // Only targets that can take damage now are hit; Multi adds further ones in reach.
        List<LivingEntity> hits = new ArrayList<>();
        if (HitTiming.canDamage(player, current)) hits.add(current);
        if (mode.is("Multi") && !legit.get()) {
            for (LivingEntity entity : candidates) {
                if (hits.size() >= maxTargets.get()) break;
                if (entity != current && inReach(player, entity)
                        && HitTiming.canDamage(player, entity)) hits.add(entity);
            }
        }
        if (hits.isEmpty()) {
            if (cps) click(player);
            return;
        }
        engaged.addAll(hits);
        lastHitTick = player.tickCount;
        // Marks the attacks as the aura's while they are sent.
        Criticals.auraAttacking(true);
        try {
        for (LivingEntity entity : hits) {
            // ShieldBreaker may swap in another hotbar slot for this attack alone.
            ShieldBreaker shieldBreaker = TempleNzClient.modules() != null
                    ? TempleNzClient.modules().get(ShieldBreaker.class) : null;
            try (Hotbar.Swap swap = shieldBreaker == null ? null : shieldBreaker.select(player, entity, false)) {
                mc.gameMode.attack(player, entity);
                HitTiming.attacked(player, entity);
                swing(player);
            }
        }
        } finally {
            Criticals.auraAttacking(false);
        }
        scheduleNext();
    }

    private List<LivingEntity> candidates(LocalPlayer player) {
        // With a detached camera (not freecam), the legit view cone follows its look yaw.
        float viewYaw = DetachedCamera.active() && !DetachedCamera.freecam() ? DetachedCamera.lookYaw() : player.getYRot();
        Vec3 eye = player.getEyePosition();
        double limit = Math.max(range.get(), wallRange.get()) + aimRange.get();
        double limitSq = limit * limit;
        List<LivingEntity> matches = new ArrayList<>();
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (living.getBoundingBox().distanceToSqr(eye) > limitSq) continue;
            if (!filter.accepts(player, living)) continue;
            if (fov.get() < 360.0) {
                float[] look = Rotations.toward(eye, living.getBoundingBox().getCenter(), player.getYRot());
                if (Math.abs(Mth.wrapDegrees(look[0] - player.getYRot())) > fov.get() / 2.0) continue;
            }
            if (!player.hasLineOfSight(living)
                    && living.getBoundingBox().distanceToSqr(eye) > sq(wallRange.get() + aimRange.get())) continue;
            if (legit.get()) {
                if (!player.hasLineOfSight(living)) continue;
                if (living.getBoundingBox().distanceToSqr(eye) > sq(player.entityInteractionRange() + aimRange.get())) continue;
                // The current target stays eligible outside the 120-degree cone; new ones must be inside it.
                if (living != current && Math.abs(Mth.wrapDegrees(
                        Rotations.toward(eye, living.getBoundingBox().getCenter(), viewYaw)[0] - viewYaw)) > 60f) continue;
            }
            matches.add(living);
        }
        matches.sort(comparator(player));
        return matches;
    }

    private LivingEntity choose(List<LivingEntity> candidates) {
        if (mode.is("Switch")) {
            if (switchHold.ready()) {
                switchIndex++;
                switchHold.startMillis(switchDelay.get());
            }
            return candidates.get(Math.floorMod(switchIndex, candidates.size()));
        }
        // Single and Multi stay on the current target while it remains valid.
        if (current != null && candidates.contains(current)) return current;
        return candidates.get(0);
    }

    private Comparator<LivingEntity> comparator(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        return switch (priority.get()) {
            case "Health" -> Comparator.comparingDouble(e -> e.getHealth() + e.getAbsorptionAmount());
            case "Angle" -> Comparator.comparingDouble(e -> Math.abs(Mth.wrapDegrees(
                    Rotations.toward(eye, e.getBoundingBox().getCenter(), player.getYRot())[0] - player.getYRot())));
            case "Armor" -> Comparator.comparingInt(LivingEntity::getArmorValue);
            case "Hurt time" -> Comparator.comparingInt(e -> e.hurtTime);
            default -> Comparator.comparingDouble(e -> e.getBoundingBox().distanceToSqr(eye));
        };
    }

    private static boolean holdingWeapon(LocalPlayer player) {
        String path = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).getPath();
        return path.endsWith("_sword") || path.endsWith("_axe") || path.equals("mace")
                || path.equals("trident") || path.endsWith("_spear");
    }

    /** The point on the target's hitbox to aim at. */
    private Vec3 aim(LocalPlayer player, LivingEntity target) {
        AABB box = target.getBoundingBox();
        return switch (aimPoint.get()) {
            case "Head" -> new Vec3(box.getCenter().x, box.minY + target.getEyeHeight() * 0.95, box.getCenter().z);
            case "Chest" -> new Vec3(box.getCenter().x, box.minY + (box.maxY - box.minY) * 0.6, box.getCenter().z);
            default -> {
                Vec3 eye = player.getEyePosition();
                double inset = (box.maxX - box.minX) * 0.35;
                AABB face = box.deflate(inset, 0.15, inset);
                yield new Vec3(Mth.clamp(eye.x, face.minX, face.maxX),
                        Mth.clamp(eye.y, face.minY, face.maxY),
                        Mth.clamp(eye.z, face.minZ, face.maxZ));
            }
        };
    }

    private void rotate(LocalPlayer player, LivingEntity target) {
        if (!rotation.is("Silent")) {
            AimSmoother.aim(player, target, entity -> aim(player, entity), rotationSpeed.getFloat(), smoothing.getFloat() / 100f);
            return;
        }
        float yaw = Rotations.serverYaw(player);
        float pitch = Rotations.serverPitch(player);

        // Lead the aim point by the target's movement over the last tick, seen from next tick's eye position.
        Vec3 movement = target.position().subtract(target.xo, target.yo, target.zo);
        float[] want = Rotations.toward(player.getEyePosition().add(player.getDeltaMovement()),
                aim(player, target).add(movement), yaw);
        float rateYaw = 0f;
        float ratePitch = 0f;
        if (target == wantTarget) {
            // On the same target, follow the change in wanted rotation since last tick, capped.
            rateYaw = Mth.clamp(Mth.wrapDegrees(
                    want[0] - lastWantYaw), -90f, 90f);
            ratePitch = Mth.clamp(want[1] - lastWantPitch,
                    -45f, 45f);
        }
        wantTarget = target;
        lastWantYaw = want[0];
        lastWantPitch = want[1];

        float leadYaw = yaw + rateYaw;
        float leadPitch = Mth.clamp(pitch + ratePitch, -90f, 90f);
        float error = Rotations.angle(leadYaw, leadPitch,
                want[0], want[1]);
        float blend = 1f - smoothing.getFloat() / 100f * 0.8f;
        float maximum = Math.min(rotationSpeed.getFloat(),
                Math.max(2f, error * blend + 1.5f));
        float[] step = Rotations.step(leadYaw, leadPitch,
                want[0], want[1], maximum);
        Rotations.request(step[0], step[1], RotationPriority.COMBAT, false);
    }

    /** Whether the current facing points at the target closely enough to hit it. */
    private boolean facing(LocalPlayer player, LivingEntity target) {
        if (rotation.is("None")) return true;
        boolean silent = rotation.is("Silent");
        float yaw = silent ? Rotations.serverYaw(player) : player.getYRot();
        float pitch = silent ? Rotations.serverPitch(player) : player.getXRot();
        Vec3 eye = player.getEyePosition();
        // Eyes inside the hitbox, or a look ray through it, count as facing.
        AABB box = target.getBoundingBox().inflate(0.05);
        if (box.contains(eye)) return true;
        Vec3 end = eye.add(Vec3.directionFromRotation(pitch, yaw).scale(range.get() + 1.0));
        if (box.clip(eye, end).isPresent()) return true;
        // Otherwise require the current facing to be close to the chosen aim point.
        float[] look = Rotations.toward(eye, aim(player, target), yaw);
        return Rotations.angle(yaw, pitch, look[0], look[1]) <= hitAngle.get();
    }

    private boolean inReach(LocalPlayer player, LivingEntity target) {
        double distanceSq = target.getBoundingBox().distanceToSqr(player.getEyePosition());
        double reach = player.hasLineOfSight(target)
                ? range.get()
                : wallRange.get();
        return distanceSq <= reach * reach;
    }

    private boolean timingReady(LocalPlayer player) {
        if (timing.is("CPS")) return attack.ready();
        float charge = player.getAttackStrengthScale(0.5f);
        if (charge < cooldown.get() / 100.0) {
            attack.clear();
            jittered = false;
            return false;
        }
        if (!jittered) {
            jittered = true;
            attack.startMillis(ThreadLocalRandom.current().nextDouble() * attackJitter.get());
        }
        return attack.ready();
    }

    private void scheduleNext() {
        if (timing.is("CPS")) {
            double rate = Math.min(minCps.get(), maxCps.get())
                    + ThreadLocalRandom.current().nextDouble()
                    * Math.max(0.0, Math.max(minCps.get(), maxCps.get()) - Math.min(minCps.get(), maxCps.get()));
            attack.startMillis(1000.0 / Math.max(1.0, rate));
        } else {
            attack.clear();
            jittered = false;
        }
    }

    private void click(LocalPlayer player) {
        // A click that sends no hit: swing the hand if swings are shown, and schedule the next click.
        if (legit.get() || swing.is("Client")) Players.swing(player, InteractionHand.MAIN_HAND);
        scheduleNext();
    }

    private void swing(LocalPlayer player) {
        if (legit.get()) { Players.swing(player, InteractionHand.MAIN_HAND); return; }
        switch (swing.get()) {
            case "Client" -> Players.swing(player, InteractionHand.MAIN_HAND);
            case "Packet" -> Players.swingPacket(player, InteractionHand.MAIN_HAND);
            default -> {
            }
        }
    }

    private static double sq(double value) {
        return value * value;
    }
}
