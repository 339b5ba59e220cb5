/*
 * Starts the client end to end in a temporary game directory. A saved config binds Zoom, and the
 * local FreeServer is started on a free port that is handed to the client through the
 * temple.free.port property. The test then runs initialisation and the client-started event, and
 * checks the module count, the loaded bind, that typed dot commands are answered by the client
 * instead of being sent as chat, and that a setting changed from chat is written to config.json
 * when the client stops.
 */
package nz.telnevio.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.standin.FreeServer;
import nz.telnevio.standin.HostExample;

class TempleNzClientTest {

    @Test
    void startsWithEveryModuleAndTheSavedConfigAndAnswersTypedHelp(@TempDir Path game) throws Exception {
        Path config = game.resolve("config/templenz/config.json");
        Files.createDirectories(config.getParent());
        // The file carries the current CONFIG_VERSION and binds Zoom to 90, the value checked
        // after start.
        Files.writeString(config, "{\"version\":" + ConfigManager.CONFIG_VERSION + ",\"modules\":{\"Zoom\":{\"bind\":90}}}");
        FabricLoader.getInstance().setGameDir(game);
        // The Free client calls its stand-in server on this machine.
        FabricLoader.getInstance().setDevelopmentEnvironment(true);
        // Port 0 lets the operating system pick a free port, which port() then reads back.
        FreeServer free = FreeServer.start(0);
        System.setProperty("temple.free.port", String.valueOf(free.port()));
        try {
            new TempleNzClient().onInitializeClient();
            Minecraft mc = Minecraft.getInstance();
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);

            // Every modules.register call in onInitializeClient.
            assertEquals(60, TempleNzClient.moduleCount());
            assertEquals(90, TempleNzClient.module(Zoom.class).keybind().get());

            HostExample.joinWorld(mc);
            // ALLOW_CHAT answering false keeps the line from being sent as chat; the client
            // replies to .help with system messages instead.
            assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(".help"));
            assertTrue(mc.player.systemMessages.stream().anyMatch(m -> m.getString().endsWith(".help: this list")));

            // A setting typed as text is saved when the game stops.
            assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(".set Zoom Zoom 8"));
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
            // Spaces are removed so the check holds however the JSON is indented, and the value is
            // stored as a float, 8.0.
            assertTrue(Files.readString(config).replace(" ", "").contains("\"Zoom\":8.0"), Files.readString(config));
        } finally {
            free.stop();
        }
    }
}
