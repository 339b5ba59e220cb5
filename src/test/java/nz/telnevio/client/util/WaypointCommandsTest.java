/*
 * Drives the .wp chat command end to end. A waypoints file goes into a temporary game directory,
 * and a player, level and server are set on the client singleton. Commands then go through a
 * CommandManager whose printed lines land in a list. Waypoints are stored per server in one file,
 * so an entry for another server sits beside the current one and must survive every rewrite.
 * leave() clears player, level and server after each test.
 */
package nz.telnevio.client.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.command.CommandManager;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.social.FriendManager;

/** {@code .wp} as typed in chat, on a server joined with a waypoint saved by an earlier session. */
class WaypointCommandsTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() {
        mc.player = null;
        mc.level = null;
        mc.currentServer = null;
    }

    @Test
    void addListAndDeleteTheCurrentServersWaypointsOnDisk(@TempDir Path game) throws Exception {
        Path file = game.resolve("config/templenz/waypoints.json");
        Files.createDirectories(file.getParent());
        // The keys are lower case while the joined address is mixed case, so the Spawn match shows
        // the address is lowered to form the key. The other server's entry is there to be kept
        // when the file is rewritten.
        Files.writeString(file, "{\"mp_play.example.org\":[{\"name\":\"Spawn\",\"x\":0,\"y\":64,\"z\":0,\"dimension\":\"overworld\"}],"
                + "\"mp_other.example.org\":[{\"name\":\"Elsewhere\",\"x\":1,\"y\":2,\"z\":3,\"dimension\":\"overworld\"}]}");
        // Pointing the loader's game directory at the temp folder makes the command read and write
        // config/templenz/waypoints.json inside it.
        FabricLoader.getInstance().setGameDir(game);
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Tester"), new ClientPacketListener());
        // Position 100.5, 70, -20.5 comes back as 100, 70, -21, so coordinates are floored: -20.5
        // floors to -21, not -20.
        player.snapTo(100.5, 70, -20.5, 0, 0);
        mc.level = level;
        mc.player = player;
        mc.currentServer = new ServerData("Example", "Play.Example.org", ServerData.Type.OTHER);

        List<String> out = new ArrayList<>();
        CommandManager commands = new CommandManager(new ModuleManager(new EventBus()), new FriendManager(), out::add);
        // ClientCommands adds the wp command to this manager; each line it prints goes into out.
        ClientCommands.register(commands);

        commands.handle(".wp list");
        assertEquals(List.of("Spawn: 0, 64, 0 (overworld)"), out);

        commands.handle(".wp add Base camp");
        String saved = Files.readString(file);
        assertTrue(saved.contains("Base camp") && saved.contains("Elsewhere"), saved);
        out.clear();
        // A bare .wp lists just like .wp list, in the order the waypoints were added.
        commands.handle(".wp");
        assertEquals(List.of("Spawn: 0, 64, 0 (overworld)", "Base camp: 100, 70, -21 (overworld)"), out);

        out.clear();
        // The first delete matches the name ignoring case and reports the stored spelling. The
        // second delete then finds nothing and echoes the name as typed.
        commands.handle(".wp del base CAMP");
        commands.handle(".wp del base camp");
        assertEquals(List.of("Deleted waypoint \"Base camp\".", "No waypoint called \"base camp\"."), out);
        assertFalse(Files.readString(file).contains("Base camp"));
    }
}
