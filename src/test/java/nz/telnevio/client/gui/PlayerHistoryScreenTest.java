/*
 * Tests the player history. PlayerHistory records other players in periodic rounds,
 * PlayerHistoryScreen is opened from a button on the pause menu, and the records are written to
 * templenz/players.json when the client disconnects. start joins a world, takes the first player
 * other than the local one, Steve, and puts a totem in his offhand so that the saved gear can be
 * checked. round ticks until Steve's lastSeen changes, so each test waits for a real recording
 * round rather than a fixed number of ticks.
 */
package nz.telnevio.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.util.PlayerHistory;
import nz.telnevio.standin.HostExample;

class PlayerHistoryScreenTest {
    private static Player steve;

    @BeforeAll
    static void start() {
        Minecraft mc = TestClient.start();
        HostExample.joinWorld(mc);
        steve = mc.level.players().stream().filter(p -> p != mc.player).findFirst().orElseThrow();
        steve.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
    }

    /** Runs game ticks until one of the history's every-tenth-tick rounds records Steve again (a round skips while a save writes). */
    private static void round(Minecraft mc) {
        long before = lastSeen();
        // Up to 400 ticks with a 1 ms pause each. If lastSeen never changes, the loop gives up and
        // the assertions that follow fail.
        for (int i = 0; i < 400 && lastSeen() == before; i++) {
            HostExample.tick(mc);
            SimpleScreenTest.sleep(1);
        }
    }

    private static long lastSeen() {
        // Gives the newest lastSeen among Steve's records, or 0 when he has none, so the first
        // recorded round also counts as a change.
        return PlayerHistory.all().stream().filter(r -> r.name.equals("Steve")).mapToLong(r -> r.lastSeen).max().orElse(0);
    }

    @Test
    void thePauseMenuOpensTheHistoryOfPlayersSeenWhichIsSaved() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        round(mc);
        PauseScreen pause = new PauseScreen();
        mc.gui.setScreen(pause);
        List<AbstractWidget> widgets = Screens.getWidgets(pause);
        // The first widget is taken as the bottom button and the second as the added history
        // button, which must sit one button height plus 4 px above it.
        AbstractWidget back = widgets.get(0);
        AbstractWidget history = widgets.get(1);
        assertEquals("Player History", history.getMessage().getString());
        assertEquals(back.getY() - back.getHeight() - 4, history.getY(), "it takes the bottom button's slot");

        pause.mouseClicked(new MouseButtonEvent(history.getX() + 2, history.getY() + 2, new MouseButtonInfo(1, 0)), false);
        PlayerHistoryScreen screen = (PlayerHistoryScreen) mc.gui.screen();
        List<String> frame = SimpleScreenTest.frame(screen);
        assertTrue(frame.containsAll(List.of("1 players seen", "Steve", "Gear when last seen")), frame.toString());
        // The search leaves Steve out of the list; the details keep the one selected.
        int named = Collections.frequency(frame, "Steve");
        "nobody".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
        assertEquals(named / 2, Collections.frequency(SimpleScreenTest.frame(screen), "Steve"));
        // The key press closes the history screen and goes back to the pause screen it was opened
        // from.
        screen.keyPressed(new KeyEvent(41, 0));
        assertSame(pause, mc.gui.screen());

        // Firing the disconnect event writes the history, so the file holds Steve's name and the
        // totem he held.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("templenz/players.json"));
        assertTrue(saved.contains("\"name\":\"Steve\"") && saved.contains("minecraft:totem_of_undying"), saved);
        mc.gui.setScreen(null);
    }

    @Test
    void aShortMoveUpdatesTheLastSightingAndAFarOneAddsToTheTrail() {
        Minecraft mc = Minecraft.getInstance();
        round(mc);
        PlayerHistory.Record record = PlayerHistory.all().stream().filter(r -> r.name.equals("Steve")).findFirst().orElseThrow();
        int trail = record.sightings.size();
        // This position is a short move, so the latest sighting is updated in place (x floors to
        // 13) and the trail keeps its length. The move to z −12.5 is far enough to add a sighting.
        steve.snapTo(13.5, 64, 16.5, 0, 0);
        round(mc);
        assertEquals(trail, record.sightings.size());
        assertEquals(13, record.last().x);
        steve.snapTo(13.5, 64, -12.5, 0, 0);
        round(mc);
        assertEquals(trail + 1, record.sightings.size());
        // All these rounds count as a single encounter, and the totem is recorded once even though
        // it was seen in every round.
        assertEquals(List.of(1, 1), List.of(record.encounters, record.held.size()), "one encounter, the totem held once");
    }
}
