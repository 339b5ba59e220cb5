package nz.telnevio.client.modules.combat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.util.AimSmoother;
import nz.telnevio.client.util.Hotbar;
import nz.telnevio.client.util.SilentShot;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.PreTickEvent;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;
import nz.telnevio.util.TargetRules;

/** The combat modules on the stand-in world, enabled with no guard set, as when Free access is granted. */
class CombatModulesTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private LocalPlayer player;
    private RemotePlayer steve;
    private Villager villager;

    @BeforeEach
    void join() {
        HostExample.joinWorld(mc);
        player = mc.player;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof RemotePlayer p) steve = p;
            if (e instanceof Villager v) villager = v;
        }
        player.setOnGround(true);
        // A full attack charge.
        for (int i = 0; i < 20; i++) player.tick();
        player.connection.sent.clear();
    }

    @AfterEach
    void leave() {
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.connection = null;
    }

    private List<Double> sentHeights() {
        return player.connection.sent.stream().filter(p -> p instanceof ServerboundMovePlayerPacket)
                .map(p -> ((ServerboundMovePlayerPacket) p).getY(Double.NaN)).toList();
    }

    /** Ticks, each followed by a rendered frame as the mouse-turn hook gives it to the aim smoother, until {@code done}. */
    private void framesUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            player.tick();
            modules.bus().post(TickEvent.INSTANCE);
            Thread.sleep(10);
            AimSmoother.frame();
        }
    }

    @Test
    void killAuraInClientRotationTurnsTheCameraOntoSteveAndHits() throws InterruptedException {
        KillAura aura = modules.register(new KillAura());
        TestClient.set(aura, "Rotation", "Client");
        aura.setEnabled(true);
        steve.snapTo(2.5, 64, 2.5, 180, 0);
        framesUntil(() -> !mc.gameMode.actions.isEmpty());
        assertEquals(-45, player.getYRot(), 12);
        assertEquals(List.of("attack " + steve.getId()), mc.gameMode.actions);
    }

    @Test
    void bowAimbotInCameraModeTurnsTheView() throws InterruptedException {
        BowAimbot aimbot = modules.register(new BowAimbot());
        TestClient.set(aimbot, "Mode", "Camera");
        aimbot.setEnabled(true);
        player.getInventory().setItem(0, new ItemStack(new BowItem("bow", new Item.Properties())));
        mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);
        // Steve stands 3 east and 6 south.
        framesUntil(() -> Math.abs(player.getYRot() - Math.toDegrees(Math.atan2(-3, 6))) < 1);
        assertEquals(Math.toDegrees(Math.atan2(-3, 6)), player.getYRot(), 1.0);
    }

    @Test
    void bowAimbotTurnsTheShotOntoSteve() {
        modules.register(new BowAimbot()).setEnabled(true);
        player.getInventory().setItem(0, new ItemStack(new BowItem("bow", new Item.Properties())));
        mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 20; i++) {
            player.tick();
            modules.bus().post(TickEvent.INSTANCE);
        }
        // What the release hook sends: the player faces south (yaw 0), Steve stands 3 east and 6 south.
        float[] aim = SilentShot.aim(player);
        assertNotNull(aim);
        assertEquals(Math.toDegrees(Math.atan2(-3, 6)), aim[0], 1.0);
        assertEquals(0, player.getYRot());
    }

    @Test
    void autoBlockHoldsTheShieldUpWhileAnEnemyIsClose() {
        modules.register(new AutoBlock()).setEnabled(true);
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        steve.snapTo(1.5, 64, 2.5, 180, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertTrue(mc.options.keyUse.isDown());

        // Out of range the shield is lowered again; the villager is not an enemy.
        steve.snapTo(3.5, 64, 6.5, 180, 0);
        villager.snapTo(1.5, 64, 1.5, 0, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertFalse(mc.options.keyUse.isDown());
    }

    @Test
    void autoBlockNeedsAShield() {
        modules.register(new AutoBlock()).setEnabled(true);
        steve.snapTo(1.5, 64, 2.5, 180, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertFalse(mc.options.keyUse.isDown());
    }

    @Test
    void criticalsReportsAHopBeforeTheHit() {
        Criticals criticals = modules.register(new Criticals());
        criticals.setEnabled(true);
        // What the attack hook does around the game mode's attack.
        assertFalse(criticals.beforeAttack(player, steve));
        mc.gameMode.attack(player, steve);
        criticals.afterAttack(player, steve);
        assertEquals(List.of(64.0625, 64.0), sentHeights());
        assertEquals(List.of("attack " + steve.getId()), mc.gameMode.actions);
    }

    @Test
    void criticalsSkipsHitsThatNeedNoHelpOrAreNotWanted() {
        Criticals criticals = modules.register(new Criticals());
        criticals.setEnabled(true);
        TestClient.set(criticals, "Targets", "Players");
        assertFalse(criticals.beforeAttack(player, villager));

        // Already falling: the hit is a crit as it stands.
        player.setOnGround(false);
        player.fallDistance = 1;
        player.setDeltaMovement(0, -0.3, 0);
        assertFalse(criticals.beforeAttack(player, steve));

        // A half-charged hit is not worth a crit.
        player.setOnGround(true);
        player.resetAttackStrengthTicker();
        assertFalse(criticals.beforeAttack(player, steve));
        assertEquals(List.of(), player.connection.sent);
    }

    @Test
    void criticalsStopsTheSprintForTheHitAndResumesIt() {
        Criticals criticals = modules.register(new Criticals());
        criticals.setEnabled(true);
        player.setSprinting(true);
        criticals.beforeAttack(player, steve);
        criticals.afterAttack(player, steve);
        List<ServerboundPlayerCommandPacket.Action> actions = player.connection.sent.stream()
                .filter(p -> p instanceof ServerboundPlayerCommandPacket)
                .map(p -> ((ServerboundPlayerCommandPacket) p).action()).toList();
        assertEquals(List.of(ServerboundPlayerCommandPacket.Action.STOP_SPRINTING,
                ServerboundPlayerCommandPacket.Action.START_SPRINTING), actions);
    }

    @Test
    void criticalsMiniJumpHoldsTheHitUntilTheFall() {
        Criticals criticals = modules.register(new Criticals());
        criticals.setEnabled(true);
        TestClient.set(criticals, "Mode", "Mini jump");
        steve.snapTo(0.5, 64, 2.5, 180, 0);
        assertTrue(criticals.beforeAttack(player, steve), "the hit is held");
        assertTrue(player.getDeltaMovement().y > 0);
        for (int i = 0; i < 10 && mc.gameMode.actions.isEmpty(); i++) {
            player.tick();
            modules.bus().post(TickEvent.INSTANCE);
        }
        assertEquals(List.of("attack " + steve.getId()), mc.gameMode.actions);
        assertTrue(player.getDeltaMovement().y < 0, "replayed on the way down");
    }

    @Test
    void shieldBreakerTakesTheAxeForABlockingPlayerOnly() {
        ShieldBreaker breaker = modules.register(new ShieldBreaker());
        breaker.setEnabled(true);
        player.getInventory().setItem(4, new ItemStack(new Item("iron_axe", new Item.Properties())));
        assertNull(breaker.select(player, steve, false));

        steve.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        steve.startUsingItem(InteractionHand.OFF_HAND);
        // As Kill Aura and the attack hook wrap a hit: it goes out on the axe.
        try (Hotbar.Swap swap = breaker.select(player, steve, false)) {
            mc.gameMode.attack(player, steve);
            assertEquals(4, Hotbar.selected(player));
        }
        assertEquals(0, Hotbar.selected(player));
    }

    @Test
    void reachRaisesTheInteractionRangeWhileOn() {
        Reach reach = modules.register(new Reach());
        reach.setEnabled(true);
        TestClient.set(reach, "Range", 4.5);
        assertEquals(4.5, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 1e-9);
        reach.setEnabled(false);
        assertEquals(3.0, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 1e-9);
    }

    @Test
    void reachPaperclipsToAFarTargetAndBack() {
        Reach reach = modules.register(new Reach());
        reach.setEnabled(true);
        TestClient.set(reach, "Range", 10.0);
        steve.snapTo(0.5, 64, 8.5, 180, 0);
        assertTrue(reach.beforeAttack(player, steve));
        List<Double> there = player.connection.sent.stream()
                .map(p -> ((ServerboundMovePlayerPacket) p).getZ(Double.NaN)).toList();
        assertTrue(8.5 - there.get(there.size() - 1) <= 2.5, "ends beside Steve: " + there);
        player.connection.sent.clear();
        reach.afterAttack(player);
        ServerboundMovePlayerPacket last = (ServerboundMovePlayerPacket)
                player.connection.sent.get(player.connection.sent.size() - 1);
        assertEquals(player.position(), new Vec3(last.getX(0), last.getY(0), last.getZ(0)));
    }

    @Test
    void reachGoesOverAWallAndSendsNothingWithinTheServerLimit() {
        Reach reach = modules.register(new Reach());
        reach.setEnabled(true);
        TestClient.set(reach, "Range", 10.0);
        steve.snapTo(0.5, 64, 4.5, 180, 0);
        assertFalse(reach.beforeAttack(player, steve));
        assertEquals(List.of(), player.connection.sent);

        steve.snapTo(0.5, 64, 8.5, 180, 0);
        for (int x = -3; x <= 3; x++)
            for (int y = 64; y < 68; y++) mc.level.setBlock(new BlockPos(x, y, 3), Blocks.STONE.defaultBlockState());
        assertTrue(reach.beforeAttack(player, steve));
        assertTrue(sentHeights().stream().anyMatch(y -> y >= 68), "over the wall: " + sentHeights());
    }

    @Test
    void velocityScalesTheKnockbackOfAMotionPacket() throws Exception {
        TestClient.useModules(modules);
        Velocity velocity = modules.register(new Velocity());
        velocity.setEnabled(true);
        // What the motion packet hook hands on for the player's own id.
        Vec3 kb = Velocity.knockback(new Vec3(0.4, 0.4, -0.4), player);
        assertEquals(0.36, kb.x, 1e-9);
        assertEquals(0.4, kb.y, 1e-9);
        assertEquals(-0.36, kb.z, 1e-9);
    }

    @Test
    void velocityModesAndExplosions() throws Exception {
        TestClient.useModules(modules);
        Velocity velocity = modules.register(new Velocity());
        velocity.setEnabled(true);
        Vec3 hit = new Vec3(0.4, 0.4, -0.4);
        TestClient.set(velocity, "Mode", "Cancel");
        player.setDeltaMovement(0.1, 0, 0);
        assertEquals(new Vec3(0.1, 0, 0), Velocity.knockback(hit, player));
        assertEquals(Vec3.ZERO, Velocity.explosion(hit));
        TestClient.set(velocity, "Explosions", false);
        assertEquals(hit, Velocity.explosion(hit));

        // Jump reset takes a hit that lifts the player in full, as the motion packet hook applies it, and
        // jumps as the next tick starts, still on the ground: the jump's 0.42, less a tick of gravity.
        TestClient.set(velocity, "Mode", "Jump reset");
        assertEquals(hit, Velocity.knockback(hit, player));
        player.setDeltaMovement(hit);
        modules.bus().post(PreTickEvent.INSTANCE);
        player.tick();
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals((0.42 - 0.08) * 0.98, player.getDeltaMovement().y, 1e-9);

        // Tick scales the motion once, on the tick the hurt starts.
        TestClient.set(velocity, "Mode", "Tick");
        TestClient.set(velocity, "Horizontal", 50.0);
        player.hurtTime = 10;
        player.setDeltaMovement(hit);
        modules.bus().post(TickEvent.INSTANCE);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.2, player.getDeltaMovement().x, 1e-9);

        velocity.setEnabled(false);
        assertEquals(hit, Velocity.knockback(hit, player));
    }

    @Test
    void targetRulesKeepPlayerOnlyChecksToPlayers() {
        TargetRules rules = new TargetRules(type -> !type.equals("minecraft:cow"))
                .ignoreFriends(() -> true).ignoreNaked(() -> true).ignoreInvisible(() -> true).ignoreNew(() -> 20);
        assertTrue(rules.accepts(new TargetRules.Candidate("minecraft:player", true, false, false, false, false, 20)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:cow", false, false, false, false, false, 99)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:player", true, true, false, false, false, 99)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:player", true, false, false, true, false, 99)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:player", true, false, false, false, true, 99)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:zombie", false, false, true, false, false, 99)));
        assertFalse(rules.accepts(new TargetRules.Candidate("minecraft:player", true, false, false, false, false, 19)));
        // Friend, naked and untouchable are player-only.
        assertTrue(rules.accepts(new TargetRules.Candidate("minecraft:zombie", false, true, false, true, true, 99)));
    }
}
