package nz.telnevio.client.modules.movement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.util.MovementProfiles;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;

/** The movement modules on the stand-in world, enabled with no guard set, as when Free access is granted. */
class MovementModulesTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private ClientPacketListener connection;
    private LocalPlayer player;

    @BeforeEach
    void joinWorld() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        connection = new ClientPacketListener();
        player = new LocalPlayer(level, new GameProfile(java.util.UUID.randomUUID(), "Tester"), connection);
        player.snapTo(0, 100, 0, 0, 0);
        mc.level = level;
        mc.player = player;
        MovementProfiles.register(modules);
    }

    @AfterEach
    void leaveWorld() {
        mc.player = null;
        mc.level = null;
    }

    /** One game tick: the player moves, then END_CLIENT_TICK posts the modules' tick. */
    private void tick() {
        player.tick();
        modules.bus().post(TickEvent.INSTANCE);
    }

    @Test
    void flyKeepsThePlayerAloft() {
        modules.register(new Fly()).setEnabled(true);
        for (int i = 0; i < 40; i++) tick();
        // Falling freely for 40 ticks drops over 50 blocks.
        assertTrue(player.getY() > 96, "at " + player.getY());
    }

    @Test
    void glideSlowsTheFall() {
        modules.register(new Glide()).setEnabled(true);
        for (int i = 0; i < 20; i++) tick();
        // Falling freely for 20 ticks drops about 13 blocks; gliding at 0.1 b/t (plus a tick of gravity) about 3.6.
        assertTrue(100 - player.getY() < 4, "fell " + (100 - player.getY()));
    }

    @Test
    void highJumpRaisesTheJump() {
        modules.register(new HighJump()).setEnabled(true);
        player.setOnGround(true);
        modules.bus().post(TickEvent.INSTANCE);
        player.jumpFromGround();
        modules.bus().post(TickEvent.INSTANCE);
        player.tick();
        // A plain jump leaves the ground at 0.42 b/t, so it rises about 0.33 in its first tick.
        assertTrue(player.getY() - 100 > 0.6, "rose " + (player.getY() - 100));
    }

    @Test
    void boatFlyLiftsTheBoat() {
        // The stand-in has no boat type; any ridden entity takes its place.
        Entity boat = new Entity(EntityType.ITEM, mc.level);
        boat.snapTo(0, 64, 0, 0, 0);
        player.startRiding(boat);
        player.input.keyPresses = new Input(false, false, false, false, true, false, false);
        modules.register(new BoatFly()).setEnabled(true);
        for (int i = 0; i < 10; i++) {
            modules.bus().post(TickEvent.INSTANCE);
            boat.tick();
        }
        assertEquals(68, boat.getY(), 1e-6);
    }

    @Test
    void blinkHoldsThenReleasesTheMovePackets() {
        Blink blink = modules.register(new Blink());
        blink.setEnabled(true);
        Packet<?> move = new ServerboundMovePlayerPacket.Pos(3, 100, 0, false, false);
        // What the send hook does with each packet the client sends.
        assertTrue(Blink.hold(move));
        assertTrue(connection.sent.isEmpty());
        blink.setEnabled(false);
        assertEquals(List.of(move), connection.sent);
        assertFalse(Blink.hold(move));
    }

    @Test
    void turningFlyOnTurnsGlideOff() {
        Glide glide = modules.register(new Glide());
        Fly fly = modules.register(new Fly());
        modules.register(new HighJump());
        glide.setEnabled(true);
        fly.setEnabled(true);
        assertTrue(fly.isEnabled());
        assertFalse(glide.isEnabled());
    }
}
