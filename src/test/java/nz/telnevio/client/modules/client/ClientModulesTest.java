/*
 * Tests three client modules against a running client obtained through TestClient.start. The menu
 * test checks that a UI sound's volume scales with the menu volume setting, that zero plays
 * nothing, and that the theme swaps. The privacy test captures notifications and checks the
 * warning shown when the module is turned off. The streamer test builds its own module manager,
 * joins a world, and posts chat lines to see which ones the module cancels.
 */
package nz.telnevio.client.modules.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.event.ChatSendEvent;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/** The menu, privacy and streamer modules: the first two on the running client (the Free gate exempts them), the third as when access is granted. */
class ClientModulesTest {
    /**
     * JUnit makes a new instance for each test, so this runs each time; TestClient.start only
     * starts the client when it is not yet running.
     */
    private final Minecraft mc = TestClient.start();

    @Test
    void menuSoundsFollowTheMenuVolumeAndMuteAtZero() {
        MenuModule menu = TempleNzClient.module(MenuModule.class);
        // Counting from here keeps sounds played earlier in this JVM out of the checks.
        int before = mc.getSoundManager().played.size();
        UiSounds.toggle(true);
        assertEquals(before + 1, mc.getSoundManager().played.size());
        // Volume 50%: 0.6 * 0.5 * 1.6.
        assertEquals(0.48f, mc.getSoundManager().played.get(before).volume(), 1e-4);
        // trySet takes the value as text, as the .set command does; "0" mutes the menu sounds.
        menu.setting("Sound volume").trySet("0");
        UiSounds.toggle(true);
        assertEquals(before + 1, mc.getSoundManager().played.size(), "a muted menu played a sound");
        assertEquals("Temple", MenuModule.theme());
        MenuModule.swapScene();
        assertEquals("Default", MenuModule.theme());
    }

    @Test
    void turningPrivacyOffWarnsThatServersCanTell() {
        Privacy privacy = TempleNzClient.module(Privacy.class);
        assertTrue(privacy.isEnabled());
        List<String> shown = new ArrayList<>();
        // The redirect keeps title and detail and ignores the kind.
        TempleNzClient.notifications().setRedirect((title, detail, kind) -> shown.add(title + ": " + detail));
        privacy.setEnabled(false);
        assertTrue(shown.contains("Privacy off: servers can detect this client"), shown.toString());
    }

    @Test
    void streamerModeStopsChatThatGivesAwayWhereYouAre() {
        // A manager of its own holding only StreamerMode, so no other module handles the posted
        // chat.
        ModuleManager modules = new ModuleManager(new EventBus());
        modules.register(new StreamerMode()).setEnabled(true);
        HostExample.joinWorld(mc);
        // The player stands at x 8000.5, z -3000.5, so the first line's 8100 and -3000 lie about
        // 100 and 0 blocks away.
        mc.player.snapTo(8000.5, 64, -3000.5, 0, 0);
        try {
            assertTrue(sent(modules, "come to 8100 70 -3000").isCancelled());
            // The same place in the Nether, an eighth of the way out.
            assertTrue(sent(modules, "nether portal at 1010, -380").isCancelled());
            // Small numbers far from spawn, other places, and dot-commands go through.
            assertFalse(sent(modules, "got 64 diamonds").isCancelled());
            // 0 0 is far from the player, so it is let through.
            assertFalse(sent(modules, "spawn is at 0 0").isCancelled());
            assertFalse(sent(modules, ".wp add 8000 64 -3000").isCancelled());
            // Only the newest system message is read, so the notice must come from a stopped line
            // and not be followed by any from the lines let through.
            String told = mc.player.systemMessages.get(mc.player.systemMessages.size() - 1).getString();
            assertTrue(told.contains("stopped a message with your coordinates"), told);
            // From the Nether, the slack grows eightfold for the Overworld position too.
            mc.player = new LocalPlayer(new ClientLevel(Level.NETHER), mc.getGameProfile(), mc.connection);
            // In the Nether, x 1000.5 and z -375.5 map to about 8004 and -3004 in the Overworld,
            // and 8300 -3250 lies about 296 and 246 blocks from that.
            mc.player.snapTo(1000.5, 64, -375.5, 0, 0);
            assertTrue(sent(modules, "base at 8300 -3250").isCancelled());
        } finally {
            // Leaving the world here keeps the joined world and the Nether player from reaching
            // later tests in this JVM.
            mc.disconnectFromWorld(Component.literal(""));
        }
    }

    /**
     * Posts the line as plain chat, not a command, on the manager's bus and returns the event so
     * its cancelled flag can be read.
     */
    private static ChatSendEvent sent(ModuleManager modules, String line) {
        ChatSendEvent event = new ChatSendEvent(line, false);
        modules.bus().post(event);
        return event;
    }
}
