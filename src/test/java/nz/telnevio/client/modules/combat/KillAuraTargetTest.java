package nz.telnevio.client.modules.combat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.client.util.Friends;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.social.FriendManager;

/** Kill Aura, enabled with no guard set as when Free access is granted, picking its target through TargetFilter. */
class KillAuraTargetTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() {
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
    }

    @Test
    void passesOverTheNearerFriendForTheEnemy(@TempDir Path game) {
        FabricLoader.getInstance().setGameDir(game);
        FriendManager friends = new FriendManager();
        Friends.attach(friends);
        friends.add("Buddy");

        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Tester"), new ClientPacketListener());
        player.snapTo(0, 64, 0, 0, 0);
        RemotePlayer buddy = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Buddy"));
        buddy.snapTo(0, 64, 1.5, 0, 0);
        RemotePlayer enemy = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Enemy"));
        enemy.snapTo(0, 64, 2.5, 0, 0);
        level.addEntity(player);
        level.addEntity(buddy);
        level.addEntity(enemy);
        mc.level = level;
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode(mc);

        ModuleManager modules = new ModuleManager(new EventBus());
        KillAura aura = modules.register(new KillAura());
        aura.setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        assertSame(enemy, aura.target());

        // Off the friends list, the nearer player is the one picked.
        friends.remove("Buddy");
        aura.setEnabled(false);
        aura.setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        assertSame(buddy, aura.target());
    }
}
