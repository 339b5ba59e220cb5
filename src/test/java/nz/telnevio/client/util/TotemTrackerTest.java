/*
 * Feeds entity-event packets for a remote player through TotemTracker.handle. It checks that only
 * PROTECTED_FROM_DEATH events raise the entity's pop count, and that each pop notifies the onPop
 * listener. It also checks that counts belong to the level that was current when they were made.
 * The test sets mc.level on the shared client singleton before handling packets, and leave()
 * clears it after each test so later tests start without a world.
 */
package nz.telnevio.client.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Totem pops as the entity-event hook hands them over. */
class TotemTrackerTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() {
        mc.level = null;
    }

    @Test
    void countsPopsFromTheEntityEventUntilTheWorldChanges() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        RemotePlayer other = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Other"));
        level.addEntity(other);
        mc.level = level;
        List<Integer> heard = new ArrayList<>();
        // The listener reads the count inside its callback, so the recorded values show the count
        // is already raised when listeners are told.
        TotemTracker.onPop(entity -> heard.add(TotemTracker.count(entity.getId())));

        TotemTracker.handle(new ClientboundEntityEventPacket(other, EntityEvent.PROTECTED_FROM_DEATH));
        // A DEATH event neither counts nor notifies, so three packets give two entries, 1 then 2.
        TotemTracker.handle(new ClientboundEntityEventPacket(other, EntityEvent.DEATH));
        TotemTracker.handle(new ClientboundEntityEventPacket(other, EntityEvent.PROTECTED_FROM_DEATH));

        assertEquals(List.of(1, 2), heard);
        assertEquals(2, TotemTracker.count(other.getId()));

        // The same id in another world is another entity.
        mc.level = new ClientLevel(Level.NETHER);
        // After the level is replaced, the same numeric id reads 0: counts made in one world don't
        // carry into another.
        assertEquals(0, TotemTracker.count(other.getId()));
    }
}
