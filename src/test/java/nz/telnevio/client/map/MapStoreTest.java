/*
 * Tests the world map store: tiles painted from loaded chunks, the walked trail, saving per server
 * and per dimension, the map screen and the minimap. Before each test the world is joined, a
 * WorldMap module is enabled on its own manager, and the four chunks around the origin are posted
 * as loaded. Ticks posted on that bus drive the store. After each test the store leaves, which
 * writes its files, and the client disconnects.
 */
package nz.telnevio.client.map;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.lwjgl.sdl.SDLScancode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.client.gui.MapScreen;
import nz.telnevio.client.modules.render.WorldMap;
import nz.telnevio.client.util.Waypoints;
import nz.telnevio.event.ChunkEvent;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/** The world map on the stand-in server "localhost", with the Map module enabled as when Free access is granted. */
class MapStoreTest {
    private final Minecraft mc = TestClient.start();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private final MapStore store = MapStore.get();
    private WorldMap map;

    @BeforeEach
    void join() {
        HostExample.joinWorld(mc);
        map = modules.register(new WorldMap());
        map.setEnabled(true);
        // Chunks -1 and 0 on each axis cover blocks -16 to 15 around the origin.
        for (int x = -1; x < 1; x++)
            for (int z = -1; z < 1; z++) modules.bus().post(ChunkEvent.loaded(mc.level.getChunk(x, z)));
    }

    @AfterEach
    void leave() {
        store.leave();
        mc.gui.setScreen(null);
        mc.disconnectFromWorld(Component.literal(""));
    }

    private Path folder(String dimension) {
        // dimension is the last part of the path, such as overworld or the_nether.
        return FabricLoader.getInstance().getConfigDir().resolve("templenz/map/mp_localhost").resolve(dimension);
    }

    @Test
    void exploredTerrainAndThePathAreSavedForTheServerAndReadBack() throws Exception {
        // After the first tick the trail is cleared, then ticks are posted at the player's start
        // and at 10,0, so the trail holds just those two points.
        modules.bus().post(TickEvent.INSTANCE);
        store.clearTrail();
        modules.bus().post(TickEvent.INSTANCE);
        mc.player.snapTo(10.5, 64, 0.5, 0, 0);
        modules.bus().post(TickEvent.INSTANCE);
        // Stone, shaded flat, in both the tile at 0,0 and the one to the north-west.
        int stone = store.tile(0, 0, false).image.getPixel(0, 0);
        assertNotEquals(0, stone);
        assertEquals(stone, store.tile(-1, -1, false).image.getPixel(255, 255));
        // Pixel 100,100 is block 100,100, which is outside the loaded chunks, so it must stay 0.
        assertEquals(0, store.tile(0, 0, false).image.getPixel(100, 100), "an unexplored spot is drawn");
        store.leave();
        assertTrue(Files.exists(folder("overworld").resolve("0_0.png")));
        assertTrue(Files.exists(folder("overworld").resolve("-1_-1.png")));

        // Back on the server: the tiles and the path come from disk, the path with a gap for the time away.
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals(stone, store.tile(-1, -1, false).image.getPixel(255, 255));
        List<int[]> trail = store.trail("overworld");
        assertEquals(List.of("0,0", "10,0", "break"),
                trail.stream().map(p -> p[0] == MapStore.BREAK ? "break" : p[0] + "," + p[1]).toList());
    }

    @Test
    void thePathSkipsShortStepsAndBreaksAtLongJumps() {
        // Traced from 0: 3 is too close and skipped, and 7 is kept. 200 is a long jump, so a break
        // goes in before it. 201 is skipped and 210 is kept.
        int[][] walk = {{0, 0}, {3, 0}, {7, 0}, {200, 0}, {201, 0}, {210, 0}};
        modules.bus().post(TickEvent.INSTANCE);
        store.clearTrail();
        for (int[] at : walk) {
            mc.player.snapTo(at[0] + 0.5, 64, at[1] + 0.5, 0, 0);
            modules.bus().post(TickEvent.INSTANCE);
        }
        List<int[]> trail = store.trail("overworld");
        assertEquals(List.of("0,0", "7,0", "break", "200,0", "210,0"),
                trail.stream().map(p -> p[0] == MapStore.BREAK ? "break" : p[0] + "," + p[1]).toList());
    }

    @Test
    void goingToTheNetherSavesTheOverworldTilesInTheOverworldFolder() {
        modules.bus().post(TickEvent.INSTANCE);
        // A new level in the nether; the next tick notices the change of dimension.
        mc.level = new ClientLevel(Level.NETHER);
        modules.bus().post(TickEvent.INSTANCE);
        assertEquals("the_nether", store.dimension());
        assertTrue(Files.exists(folder("overworld").resolve("0_0.png")));
        // The nether has no tiles on disk, since no nether chunks were posted.
        assertFalse(Files.exists(folder("the_nether").resolve("0_0.png")));
        // The overworld trail is still held after the switch.
        assertFalse(store.trail("overworld").isEmpty());
    }

    @Test
    void mOpensTheMapScreenWhichAddsAWaypointWhereYouRightClickAndEscapeCloses() throws Exception {
        modules.bus().post(TickEvent.INSTANCE);
        // M is held over one tick, which opens the map, and is then released so later ticks see it
        // up.
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_M, true);
        modules.bus().post(TickEvent.INSTANCE);
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_M, false);
        MapScreen screen = (MapScreen) mc.gui.screen();
        HostExample.tick(mc);
        float x = screen.width / 2f, y = screen.height / 2f;
        // Button value 3 at the centre of the screen, over the player, opens the menu.
        screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(3, 0)), false);
        HostExample.tick(mc);
        // The first row of the menu: "Add waypoint here", at the block under the pointer (the player's).
        screen.mouseClicked(new MouseButtonEvent(x + 5, y + 5, new MouseButtonInfo(1, 0)), false);
        Waypoints.Waypoint added = Waypoints.find("Waypoint 1");
        assertNotNull(added, Waypoints.here().toString());
        // The waypoint takes the player's block, 0,64,0, and is written to waypoints.json.
        assertEquals(List.of(0, 64, 0), List.of(added.x, added.y, added.z));
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("templenz/waypoints.json"))
                .contains("Waypoint 1"));
        // Escape ends the rename, the next closes the map.
        screen.keyPressed(new KeyEvent(41, 0));
        screen.keyPressed(new KeyEvent(41, 0));
        assertNull(mc.gui.screen());
        // Removed so that Waypoint 1 does not stay in the waypoint list.
        Waypoints.remove(added);
    }

    @Test
    void theMinimapDrawsTheMapWithWaypointsNorthAndCoordinates() {
        modules.bus().post(TickEvent.INSTANCE);
        Waypoints.Waypoint home = Waypoints.add("Home", 20, 64, 10);
        try {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(400, 300);
            // The ui is begun on this graphics before the minimap draws through it.
            TempleNzClient.ui().begin(graphics);
            map.drawMinimap(graphics, TempleNzClient.ui(), 10, 10, 120, 1, 0);
            var texts = graphics.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
            // Checks for the waypoint's name, the north marker and the player's coordinates among
            // the drawn texts.
            assertTrue(texts.containsAll(List.of("Home", "N", "0, 64, 0")), texts.toString());
        } finally {
            // Removed in finally, so a failed assertion does not leave Home behind for later
            // tests.
            Waypoints.remove(home);
        }
    }
}
