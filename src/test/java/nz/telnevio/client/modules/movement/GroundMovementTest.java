package nz.telnevio.client.modules.movement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TestClient;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/** NoFall, Speed, Step, Jesus, Spider, Parkour and Timer on the stand-in world, enabled with no guard set. */
class GroundMovementTest {
    private static final Input FORWARD = new Input(true, false, false, false, false, false, false);
    private static final Block WATER = new Block("water", new Block.Properties().liquid(new FluidState(FluidTags.WATER, true)));

    private final Minecraft mc = Minecraft.getInstance();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private LocalPlayer player;

    @BeforeEach
    void join() {
        HostExample.joinWorld(mc);
        player = mc.player;
        player.setOnGround(true);
        NoFall.worldLeft();
    }

    @AfterEach
    void leave() {
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.connection = null;
    }

    /** One game tick: the player moves, then END_CLIENT_TICK posts the modules' tick. */
    private void tick() {
        player.tick();
        modules.bus().post(TickEvent.INSTANCE);
    }

    /** Falls from y 80 for {@code ticks} ticks, passing each packet sent through the send hook; returns them. */
    private List<ServerboundMovePlayerPacket> fall(int ticks) {
        player.snapTo(0.5, 80, 0.5, 0, 0);
        player.setOnGround(false);
        player.setDeltaMovement(0, -0.5, 0);
        player.connection.sent.clear();
        List<ServerboundMovePlayerPacket> moves = new ArrayList<>();
        for (int i = 0; i < ticks; i++) player.tick();
        for (var packet : player.connection.sent) {
            NoFall.outgoing(packet);
            if (packet instanceof ServerboundMovePlayerPacket move && move.hasPosition()) moves.add(move);
        }
        return moves;
    }

    @Test
    void noFallMarksTheFallOnGround() throws Exception {
        TestClient.useModules(modules);
        modules.register(new NoFall()).setEnabled(true);
        List<ServerboundMovePlayerPacket> moves = fall(12);
        // The first ticks fall less than the 2 m trigger and are left alone, so jump crits still work.
        assertFalse(moves.get(1).isOnGround());
        // Each time the unmarked fall passes the trigger, the next packet says on ground, so the server's fall restarts.
        assertTrue(moves.get(3).isOnGround());
        assertFalse(moves.get(4).isOnGround());
    }

    @Test
    void noFallLeavesFlightBypassAndOtherModesAlone() throws Exception {
        TestClient.useModules(modules);
        NoFall noFall = modules.register(new NoFall());
        noFall.setEnabled(true);
        player.getAbilities().flying = true;
        assertTrue(fall(12).stream().noneMatch(ServerboundMovePlayerPacket::isOnGround));
        player.getAbilities().flying = false;

        List<ServerboundMovePlayerPacket> bypassed = new ArrayList<>();
        NoFall.untouched(() -> bypassed.addAll(fall(12)));
        assertTrue(bypassed.stream().noneMatch(ServerboundMovePlayerPacket::isOnGround));

        NoFall.worldLeft();
        TestClient.set(noFall, "Mode", "Water bucket");
        assertTrue(fall(12).stream().noneMatch(ServerboundMovePlayerPacket::isOnGround));
    }

    @Test
    void speedSetsTheGroundSpeed() {
        Speed speed = modules.register(new Speed());
        TestClient.set(speed, "Profile", "Standard");
        speed.setEnabled(true);
        player.input.keyPresses = FORWARD;
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.2873 * 1.4, player.getDeltaMovement().horizontalDistance(), 1e-6);
    }

    @Test
    void speedProfilesKeepToTheirRules() {
        Speed speed = modules.register(new Speed());
        TestClient.set(speed, "Profile", "Conservative");
        TestClient.set(speed, "Multiplier", 3.0);
        speed.setEnabled(true);
        player.input.keyPresses = FORWARD;
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.2873 * 1.15, player.getDeltaMovement().horizontalDistance(), 1e-6);

        // Conservative leaves the air alone.
        player.setOnGround(false);
        player.setDeltaMovement(0.1, 0, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.1, player.getDeltaMovement().horizontalDistance(), 1e-6);

        // Sprint hop jumps on the ground and keeps the vanilla speed.
        TestClient.set(speed, "Profile", "Sprint hop");
        player.setOnGround(true);
        modules.bus().post(TickEvent.INSTANCE);
        assertTrue(mc.options.keyJump.isDown());
        assertEquals(0.1, player.getDeltaMovement().horizontalDistance(), 1e-6);
    }

    @Test
    void stepRaisesTheStepHeight() {
        modules.register(new Step()).setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(1.0, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
    }

    @Test
    void stepJumpModeHopsAtTheWallAndOffRestoresTheHeight() {
        Step step = modules.register(new Step());
        step.setEnabled(true);
        TestClient.set(step, "Height", 2.0);
        assertEquals(2.0, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);

        TestClient.set(step, "Mode", "Jump");
        assertEquals(0.6, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
        // Walking east into the wall at x 5.
        player.snapTo(4.5, 64, -2.5, -90, 0);
        player.input.keyPresses = FORWARD;
        player.setDeltaMovement(0.3, 0, 0);
        tick();
        assertTrue(player.horizontalCollision);
        assertEquals(0.42, player.getDeltaMovement().y, 1e-9);

        TestClient.set(step, "Mode", "Instant");
        step.setEnabled(false);
        assertEquals(0.6, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9);
    }

    private void pool() {
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) mc.level.setBlock(new BlockPos(x, 63, z), WATER.defaultBlockState());
    }

    @Test
    void jesusWalksOnWater() {
        pool();
        modules.register(new Jesus()).setEnabled(true);
        for (int i = 0; i < 40; i++) tick();
        // Water holds nothing up; without the module the player falls through into the void.
        assertTrue(player.getY() > 63.5, "at " + player.getY());
        assertEquals(0, player.fallDistance);
    }

    @Test
    void jesusLetsACrouchGoUnder() {
        pool();
        modules.register(new Jesus()).setEnabled(true);
        player.input.keyPresses = new Input(false, false, false, false, false, true, false);
        for (int i = 0; i < 20; i++) tick();
        assertTrue(player.getY() < 63, "at " + player.getY());
    }

    @Test
    void spiderClimbsTheWallWalkedInto() {
        modules.register(new Spider()).setEnabled(true);
        player.snapTo(4.5, 64, -2.5, -90, 0);
        player.input.keyPresses = FORWARD;
        for (int i = 0; i < 20; i++) {
            player.setDeltaMovement(0.2, player.getDeltaMovement().y, 0);
            tick();
        }
        assertTrue(player.getY() > 65, "at " + player.getY());
    }

    @Test
    void spiderModesClimbOnlyAtAWall() {
        Spider spider = modules.register(new Spider());
        spider.setEnabled(true);
        player.input.keyPresses = FORWARD;
        player.setDeltaMovement(0, -0.1, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(-0.1, player.getDeltaMovement().y, 1e-9);

        player.horizontalCollision = true;
        TestClient.set(spider, "Mode", "Ladder");
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.1176, player.getDeltaMovement().y, 1e-9);
        // Hop jumps only once the climb starts to fall.
        TestClient.set(spider, "Mode", "Hop");
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.1176, player.getDeltaMovement().y, 1e-9);
        player.setDeltaMovement(0, -0.05, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.42, player.getDeltaMovement().y, 1e-9);
    }

    @Test
    void parkourJumpsAtTheEdge() {
        modules.register(new Parkour()).setEnabled(true);
        player.input.keyPresses = FORWARD;
        player.snapTo(15.5, 64, 0.5, -90, 0);
        player.setDeltaMovement(0.2, 0, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0.42, player.getDeltaMovement().y, 1e-9);
        assertTrue(mc.options.keySprint.isDown());
    }

    @Test
    void parkourStaysDownWithGroundAheadOrNoHeadroom() {
        Parkour parkour = modules.register(new Parkour());
        parkour.setEnabled(true);
        player.input.keyPresses = FORWARD;
        player.snapTo(10.5, 64, 0.5, -90, 0);
        player.setDeltaMovement(0.2, 0, 0);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0, player.getDeltaMovement().y, 1e-9);

        player.snapTo(15.5, 64, 0.5, -90, 0);
        mc.level.setBlock(new BlockPos(15, 66, 0), Blocks.STONE.defaultBlockState());
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(0, player.getDeltaMovement().y, 1e-9);

        parkour.setEnabled(false);
        assertFalse(mc.options.keySprint.isDown());
    }

    @Test
    void timerRunsTheGameFaster() {
        Timer timer = modules.register(new Timer());
        assertEquals(1.0F, Timer.speed());
        timer.setEnabled(true);
        assertEquals(1.5F, Timer.speed());
    }

    @Test
    void timerPulsesFastThenSlow() {
        Timer timer = modules.register(new Timer());
        TestClient.set(timer, "Mode", "Pulse");
        timer.setEnabled(true);
        List<Float> rates = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            rates.add(Timer.speed());
            modules.bus().post(TickEvent.INSTANCE);
        }
        // Six fast ticks, ten slow, then the next burst.
        assertEquals(List.of(1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 0.7F, 0.7F, 0.7F, 0.7F, 0.7F, 0.7F, 0.7F, 0.7F,
                0.7F, 0.7F, 1.5F), rates);
    }
}
