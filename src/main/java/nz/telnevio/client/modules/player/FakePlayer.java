package nz.telnevio.client.modules.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.Blast;
import nz.telnevio.client.util.Rotations;
import nz.telnevio.client.util.Wearer;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.TextSetting;

/**
 * Spawns a dummy player into the world that only this client can see. Your own
 * hits on it are never sent out as packets; they are applied here by hand.
 *
 * <p>It can carry your own skin and copies of your own armour, held items and
 * cosmetics, and other modules see it as a target like any other player.
 */
public final class FakePlayer extends nz.telnevio.module.Module {

    /** The entity id given to the dummy. */
    private static final int ID = -1337420;
    /** Matches the server's damage cooldown, so whacking it reads like hitting anything else. */
    private static final int IMMUNE_TICKS = 10;

    private final TextSetting name = add(new TextSetting("Name", "Dummy", 16, "Dummy")
            .describe("The name over its head."));
    private final ModeSetting skin = add(new ModeSetting("Skin", List.of("Mine", "Default"), "Mine")
            .describe("Mine uses your own skin. Default uses a vanilla skin."));
    private final BoolSetting gear = add(new BoolSetting("Copy my gear", true)
            .describe("Gives it a copy of your armour and held items when it spawns."));
    private final BoolSetting cosmetics = add(new BoolSetting("Wear my cosmetics", true)
            .describe("It wears every cosmetic you have set to show on you, with the same settings."));

    {
        group();
    }

    private final ModeSetting motion = add(new ModeSetting("Motion",
            List.of("Still", "Strafe", "Circle", "Spin", "Mirror"), "Still")
            .describe("Still stands where it spawned. Strafe walks side to side. Circle walks round in a circle. "
                    + "Spin turns on the spot, to see a cosmetic from every side. Mirror walks beside you and "
                    + "copies how you move, look, crouch and swing."));
    private final NumberSetting speed = add(new NumberSetting("Speed", 4, 1, 10, 0.5, " b/s")
            .describe("How fast it walks.")
            .visibleWhen(() -> motion.is("Strafe") || motion.is("Circle")));
    private final NumberSetting turn = add(new NumberSetting("Turn speed", 6, -30, 30, 1, "°/t")
            .describe("Degrees per tick. Negative values turn the other way.")
            .visibleWhen(() -> motion.is("Spin")));
    private final BoolSetting lookAtYou = add(new BoolSetting("Look at you", false)
            .describe("Turns to face you.")
            .visibleWhen(() -> !motion.is("Spin") && !motion.is("Mirror")));

    {
        group();
    }

    private final NumberSetting health = add(new NumberSetting("Health", 20, 1, 100, 1, "")
            .describe("Its health. 20 is ten hearts, like a player's."));
    private final BoolSetting hits = add(new BoolSetting("Takes damage", true)
            .describe("Your hits hurt it, using your weapon's damage and charge, and so do explosions near it, "
                    + "such as end crystals, anchors and TNT, worked out the way the server does."));
    private final BoolSetting totems = add(new BoolSetting("Totem pops", true)
            .describe("Pops a totem instead of dying, as if it always held one.")
            .visibleWhen(hits::get));
    private final BoolSetting regen = add(new BoolSetting("Regenerate", true)
            .describe("Heals back to full a few seconds after it was last hit.")
            .visibleWhen(hits::get));
    private final BoolSetting respawn = add(new BoolSetting("Respawn", true)
            .describe("Stands back up a second after it dies.")
            .visibleWhen(hits::get));

    {
        // Queued on the client thread, where the level is read and changed.
        add(new ActionSetting("Position", "Move here",
                () -> Minecraft.getInstance().execute(this::moveHere))
                .describe("Moves it to where you stand."));
    }

    private Dummy dummy;
    private Vec3 home;
    private float homeYaw;
    /** Ticks since it began, and the scale of every walk pattern. */
    private int age;
    /**
     * Tick of the last credited hit. A hit within {@link #IMMUNE_TICKS} of it
     * only deals what exceeds the damage already taken, as on the server.
     */
    private int lastHit = -100;
    /** -1 while alive, otherwise how long it has been down, for the respawn timer. */
    private int deadFor = -1;
    /** Knockback it has taken, being spent a moment at a time so it slides. */
    private double knockX, knockZ;
    /** Where Mirror stands relative to you. */
    private Vec3 mirrorOffset = Vec3.ZERO;
    private boolean youSwung;

    public FakePlayer() {
        super("Fake Player", Category.PLAYER,
                "Spawns a dummy player only you can see, to test modules and cosmetics on. Your hits on it are "
                        + "never sent to the server.");

        on(TickEvent.class, event -> tick());
    }

    /** Whether the entity is this module's dummy. */
    public static boolean is(Entity entity) {
        ModuleManager modules = TempleNzClient.modules();
        FakePlayer self = modules == null ? null : modules.get(FakePlayer.class);
        // By identity, so only this exact entity counts.
        return self != null && self.dummy != null && entity == self.dummy;
    }

    @Override
    protected void onEnable() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null) {
            spawn(minecraft);
        }
    }

    @Override
    protected void onDisable() {
        despawn();
    }

    /** The client-side dummy entity. */
    private final class Dummy extends RemotePlayer {
        Dummy(ClientLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Our own skin for it, when asked: read from your player at the moment
         * someone looks, so it follows skins and capes as you change them.
         */
        @Override
        public PlayerSkin getSkin() {
            LocalPlayer player = Minecraft.getInstance().player;
            return skin.is("Mine") && player != null ? player.getSkin() : super.getSkin();
        }

        /**
         * A model part is on when you have it on, so the Jacket, Hat and the
         * other overlay switches work on the dummy as they do on you.
         */
        public boolean isModelPartShown(PlayerModelPart part) {
            LocalPlayer player = Minecraft.getInstance().player;
            return player == null || player.isModelPartShown(part);
        }
    }

    private void spawn(Minecraft minecraft) {
        // Only one dummy exists at a time, and every spawn resets health, knockback, timers and
        // the mirror offset.
        despawn();

        // A stable identity, derived from the name.
        String displayName = name.get().isBlank() ? "Dummy" : name.get().trim();
        // The same name always gives the same UUID, so respawns keep one identity.
        Dummy dummy = new Dummy(minecraft.level,
                new GameProfile(UUID.nameUUIDFromBytes(("temple-fake:" + displayName).getBytes()), displayName));
        dummy.setId(ID);

        LocalPlayer player = minecraft.player;
        home = player.position();
        homeYaw = player.getYRot();
        dummy.snapTo(home.x, home.y, home.z, homeYaw, player.getXRot());
        dummy.yHeadRot = homeYaw;
        dummy.yBodyRot = homeYaw;

        // Raised first, so health above 20 is not clamped away.
        AttributeInstance maxHealth = dummy.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(health.get());
        }
        // setHealth clamps to the attribute we just set, so this reads correctly.
        dummy.setHealth(health.getFloat());

        if (gear.get()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack has = player.getItemBySlot(slot);
                if (!has.isEmpty()) {
                    // Copies, so later changes to your own items do not show on it.
                    dummy.setItemSlot(slot, has.copy());
                }
            }
        }

        minecraft.level.addEntity(dummy);
        this.dummy = dummy;
        age = 0;
        // Far enough back that the first hit falls outside the cooldown and regen is not held off.
        lastHit = -100;
        deadFor = -1;
        knockX = knockZ = 0;
        // Where Mirror stands, to one side of you, so it is beside you rather than in you.
        double yaw = Math.toRadians(homeYaw);
        // Two blocks out, at right angles to the way you faced when it spawned. The offset then
        // stays fixed in the world while you turn.
        mirrorOffset = new Vec3(-Math.cos(yaw) * 2, 0, -Math.sin(yaw) * 2);
        youSwung = false;
        Wearer.mirror(cosmetics.get() ? dummy : null);
    }

    private void despawn() {
        // Before the dummy goes, so nothing keeps following an entity that has.
        Wearer.mirror(null);
        Dummy dummy = this.dummy;
        this.dummy = null;
        ClientLevel level = Minecraft.getInstance().level;
        // Only removes the entity under ID if it is still this dummy, so an entity that has since
        // taken the id is left alone.
        if (dummy != null && level != null && level.getEntity(ID) == dummy) {
            level.removeEntity(ID, Entity.RemovalReason.DISCARDED);
        }
    }

    /** Sets it back to where you are stood. */
    private void moveHere() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isEnabled() || minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Respawning rather than moving also resets its health and state.
        spawn(minecraft);
    }

    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();

        // Leaving the world takes the entity with it; a new level gets a fresh one.
        if (minecraft.level == null || minecraft.player == null) {
            // The old level has taken the entity with it, so the reference is only dropped.
            dummy = null;
            Wearer.mirror(null);
            return;
        }
        // A removed dummy, or a change of level such as a dimension switch, gets a fresh spawn.
        if (dummy == null || dummy.isRemoved() || dummy.level() != minecraft.level) {
            spawn(minecraft);
            return;
        }

        Dummy dummy = this.dummy;
        // Here rather than when it spawned: toggling the setting turns the
        // effect on and off without the dummy having to die.
        Wearer.mirror(cosmetics.get() ? dummy : null);
        // Counts on through death too, so the walk patterns and the hit timers share one clock.
        age++;

        // While down it neither heals nor walks, so it stays where it fell.
        if (deadFor >= 0) {
            // Stands up after 20 ticks. With respawn off it stays down and the counter keeps
            // running until it is spawned again.
            if (++deadFor >= 20 && respawn.get()) {
                // Up it comes, undamaged, as at a fresh spawn.
                dummy.deathTime = 0;
                dummy.hurtTime = 0;
                dummy.setHealth(health.getFloat());
                deadFor = -1;
            }
            return;
        }

        float max = health.getFloat();
        // Waits six cooldowns, 60 ticks, after the last full hit. Since lastHit starts at -100, a
        // fresh dummy may heal at once.
        if (regen.get() && dummy.getHealth() < max && age - lastHit > IMMUNE_TICKS * 6) {
            // A quarter of its health every half second, so a full heal takes two.
            dummy.setHealth(Math.min(max, dummy.getHealth() + max / 40f));
        }

        walk(minecraft, dummy);
    }

    private void walk(Minecraft minecraft, Dummy dummy) {
        // Blocks per tick at 20 ticks a second. For example, 4 b/s is 0.2.
        double per = speed.get() / 20;
        double t = age * per;
        Vec3 target = switch (motion.get()) {
            case "Strafe" -> {
                // A triangle wave, so it turns rather than snapping.
                double span = 3;
                double cycle = span * 2;
                // The offset runs from 0 to 2 and phase rises from 0 to 1, then falls back. Side
                // therefore sweeps from -3 to 3 and back. At t = 4.5, offset is 1.5, phase is 0.5
                // and side is 0.
                double offset = t / span % 2;
                double phase = offset < 1 ? offset : 2 - offset;
                double side = phase * cycle - span;
                double yaw = Math.toRadians(homeYaw);
                yield home.add(Math.cos(yaw) * side, 0, Math.sin(yaw) * side);
            }
            case "Circle" -> {
                double radius = 2.5;
                // Angle is arc length over radius, so it covers `per` blocks of the circle each
                // tick. At 4 b/s one lap of about 15.7 blocks takes about 3.9 s.
                double angle = t / radius;
                yield home.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            }
            default -> home;
        };

        // Knockback decays each tick and is added on top of the walk pattern,
        // so it slides instead of teleporting.
        knockX *= 0.6;
        knockZ *= 0.6;
        // Checked after the decay. A push that would run it into a block is dropped entirely
        // rather than shortened.
        if (!minecraft.level.noCollision(dummy, dummy.getBoundingBox().move(knockX, 0, knockZ))) {
            knockX = knockZ = 0;
        }
        // Moving home makes knockback lasting, so the walk pattern carries on from where it was
        // knocked to.
        home = home.add(knockX, 0, knockZ);
        target = target.add(knockX, 0, knockZ);

        LocalPlayer player = minecraft.player;
        boolean mirror = motion.is("Mirror");

        dummy.setShiftKeyDown(mirror && player.isShiftKeyDown());
        dummy.setSprinting(mirror && player.isSprinting());

        if (mirror) {
            // Copies your position, at an offset, along with your look and swing.
            mirrorOffset = mirrorOffset.add(knockX, 0, knockZ);
            Vec3 at = player.position().add(mirrorOffset);
            dummy.setPos(at.x, at.y, at.z);
            dummy.setYRot(player.getYRot());
            dummy.setXRot(player.getXRot());
            dummy.yHeadRot = player.getYHeadRot();
            dummy.yBodyRot = player.yBodyRot;
            boolean swinging = Players.isSwinging(player);
            if (swinging && !youSwung) {
                Players.swing(dummy, InteractionHand.MAIN_HAND);
            }
            // On the swing's edge, not its duration: it must land once, like a hit does.
            youSwung = swinging;
            return;
        }

        if (motion.is("Spin")) {
            // Turns on the spot by a fixed step each tick.
            float yaw = dummy.getYRot() + turn.getFloat();
            dummy.setPos(target.x, target.y, target.z);
            dummy.setYRot(yaw);
            dummy.setXRot(0);
            dummy.yHeadRot = yaw;
            dummy.yBodyRot = yaw;
            return;
        }

        double dx = target.x - dummy.getX();
        double dz = target.z - dummy.getZ();
        float yaw;
        float pitch = 0;
        if (lookAtYou.get()) {
            // From its eyes to yours.
            Vec3 head = new Vec3(dummy.getX(), dummy.getEyeY(), dummy.getZ());
            Vec3 aim = minecraft.player.getEyePosition();
            yaw = Rotations.yawOf(aim.subtract(head));
            pitch = Rotations.toward(head, aim)[1];
        } else if (dx * dx + dz * dz > 1.0e-5) {
            yaw = Rotations.yawOf(new Vec3(dx, 0, dz));
        } else {
            // Not moving and told not to watch: keep facing how it was left.
            yaw = dummy.getYRot();
        }
        dummy.setPos(target.x, target.y, target.z);
        dummy.setYRot(yaw);
        dummy.setXRot(pitch);
        dummy.yHeadRot = yaw;
        // The body finishes turning after the head, the way a player's does.
        dummy.yBodyRot = Mth.approachDegrees(dummy.yBodyRot, yaw, 20);
    }

    /**
     * You struck it with {@code attacker}'s weapon.
     */
    public void hit(LocalPlayer attacker) {
        Dummy dummy = this.dummy;
        // Hits need the connection, because hurt feeds it the damage and death events. Hits while
        // down are ignored until it respawns.
        if (dummy == null || !hits.get() || deadFor >= 0 || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        float charge = attacker.getAttackStrengthScale(0.5f);
        // Charge scales the damage from 0.2 to 1. At half charge the factor is 0.2 + 0.25 × 0.8 =
        // 0.4.
        float damage = weaponDamage(attacker) * (0.2f + charge * charge * 0.8f);
        // The usual critical-hit conditions.
        boolean critical = charge > 0.9f && attacker.fallDistance > 0 && !attacker.onGround()
                && !attacker.onClimbable() && !attacker.isInWater()
                && !attacker.isPassenger() && !attacker.isSprinting();
        if (critical) {
            damage *= 1.5f;
        }

        // Armour and its toughness, as the server would subtract them.
        float armor = dummy.getArmorValue();
        float toughness = (float) dummy.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // Worked example: armour 20, toughness 8, damage 10 gives 10 / 4 = 2.5, so relief is 17.5,
        // inside the bounds of 4 and 20. The damage then becomes 10 × 0.3 = 3.
        float relief = Mth.clamp(armor - damage / (2 + toughness / 4), armor * 0.2f, 20);
        damage *= 1 - relief / 25;

        // Pushed directly away from the attacker.
        double angle = Math.atan2(dummy.getZ() - attacker.getZ(), dummy.getX() - attacker.getX());
        double push = attacker.isSprinting() ? 0.55 : 0.35;
        hurt(dummy, damage, attacker.damageSources().playerAttack(attacker),
                Math.cos(angle) * push, Math.sin(angle) * push);
    }

    /**
     * An explosion of the given power went off at {@code epicentre}; hurts and
     * pushes the dummy the way the server would.
     */
    public void explosion(Vec3 epicentre, float power) {
        Dummy dummy = this.dummy;
        Minecraft minecraft = Minecraft.getInstance();
        // Same conditions as a melee hit.
        if (dummy == null || !hits.get() || deadFor >= 0 || minecraft.getConnection() == null) {
            return;
        }
        double distance = Math.sqrt(dummy.distanceToSqr(epicentre));
        double radius = power * 2;
        // Reaches twice the power in blocks. For example, power 4 does nothing beyond 8 blocks.
        if (distance / radius > 1) {
            return;
        }

        float harm = Blast.damage(dummy, epicentre, power);
        // Pushed away from the centre, scaled by distance and exposure.
        double away = Math.min(1.5, (1 - distance / radius)
                * ServerExplosion.getSeenPercent(epicentre, dummy) * 0.8);
        double dx = dummy.getX() - epicentre.x;
        double dz = dummy.getZ() - epicentre.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        double pushX, pushZ;
        // Straight above or below the centre there is no sideways direction to push in, so
        // dividing by length would fail.
        if (length < 1.0e-4) {
            pushX = pushZ = 0;
        } else {
            pushX = dx / length * away;
            pushZ = dz / length * away;
        }

        // With no harm there is no push either, since knockback is only booked through hurt.
        if (harm > 0) {
            hurt(dummy, harm, dummy.damageSources().explosion(null, null), pushX, pushZ);
        }
    }

    /**
     * The largest damage booked in the current cooldown window.
     */
    private float lastDamage;

    /** Books a hit against it: the animation, the knockback, and an accounting the next hit continues. */
    private void hurt(Dummy dummy, float damage, DamageSource source, double pushX, double pushZ) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The cooldown window is only opened by a full hit, never by a top-up, so it always closes
        // ten ticks after the first hit. For example, 6 at tick 100 deals 6; 9 at tick 105 deals
        // 3; 8 at tick 107 deals nothing.
        if (age - lastHit < IMMUNE_TICKS) {
            // Inside the server's cooldown a hit deals only what tops it up.
            if (damage <= lastDamage) {
                return;
            }
            float topUp = damage - lastDamage;
            // Keeps the larger total, not the top-up, so a third hit in the window is measured
            // against 9 rather than 3.
            lastDamage = damage;
            damage = topUp;
        } else {
            lastDamage = damage;
            lastHit = age;
        }

        // A locally built packet, handled as if the server had sent it, so the usual hurt effects
        // play for the dummy.
        connection.handleDamageEvent(new ClientboundDamageEventPacket(dummy, source));

        // Spent over the following ticks by walk.
        knockX += pushX;
        knockZ += pushZ;

        // A totem always leaves it on exactly 1 health, however large the overshoot.
        float left = dummy.getHealth() - damage;
        if (left > 0) {
            dummy.setHealth(left);
        } else if (totems.get()) {
            dummy.setHealth(1);
            connection.handleEntityEvent(new ClientboundEntityEventPacket(dummy, EntityEvent.PROTECTED_FROM_DEATH));
        } else {
            dummy.setHealth(0);
            connection.handleEntityEvent(new ClientboundEntityEventPacket(dummy, EntityEvent.DEATH));
            // Starts the respawn count. From now on hit and explosion ignore it.
            deadFor = 0;
        }
    }

    /** What the held weapon hits for, at full power and before armour. */
    private static float weaponDamage(LocalPlayer player) {
        // An array so the lambda can change it. The slots hold the flat sum, the summed base
        // multiplier and the product of the total multipliers. Only the held item's modifiers are
        // counted on top of the base value.
        double[] damage = {
                player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE),
                0, 1
        };
        player.getMainHandItem().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (!attribute.equals(Attributes.ATTACK_DAMAGE)) {
                return;
            }
            switch (modifier.operation()) {
                case ADD_VALUE -> damage[0] += modifier.amount();
                case ADD_MULTIPLIED_BASE -> damage[1] += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> damage[2] *= 1 + modifier.amount();
                default -> {
                }
            }
        });
        // Base 1 with +6, +50% base and +20% total gives 7 × 1.5 × 1.2 = 12.6. Negative results
        // become 0.
        return (float) Math.max(0, damage[0] * (1 + damage[1]) * damage[2]);
    }

    /** The module while it is enabled and its dummy is up, otherwise null. */
    public static FakePlayer active() {
        ModuleManager modules = TempleNzClient.modules();
        FakePlayer self = modules == null ? null : modules.get(FakePlayer.class);
        // Null while disabled, and also in the gap before the next tick spawns the dummy.
        return self != null && self.isEnabled() && self.dummy != null ? self : null;
    }
}
