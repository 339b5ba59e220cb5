package nz.telnevio.client.modules.render;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.client.modules.cosmetic.Look;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.LevelProjection;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.social.FriendManager;
import nz.telnevio.standin.HostExample;

/** The ESP, tracer, nametag and logout overlays on the stand-in world, enabled with no guard set, as when Free access is granted. */
class OverlayModulesTest {
    /**
     * Only the storage test routes the client's hooks to this manager; the other tests call the
     * module methods directly.
     */
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private Minecraft mc;

    @BeforeEach
    void joinWorld() {
        mc = TestClient.start();
        HostExample.joinWorld(mc);
    }

    @AfterEach
    void leaveWorld() {
        // Cleared so the next test starts from a fresh join.
        mc.level = null;
        mc.player = null;
    }

    /** The host's camera for this frame: at the player's eyes, looking along +z towards Steve. */
    private Projection cameraFacingSteve() {
        Camera camera = mc.gameRenderer.mainCamera();
        camera.initialized = true;
        camera.position = mc.player.getEyePosition();
        // A 70-degree vertical field of view at 16:9 with near and far planes at 0.05 and 1000,
        // looking from the origin along +z with +y up.
        camera.viewRotationProjection.set(new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1000f)
                .lookAt(0, 0, 0, 0, 0, 1, 0, 1, 0));
        return new Projection();
    }

    private GuiGraphicsExtractor frame() {
        // Sized to the GUI-scaled window, so projected screen positions fall inside the frame.
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    private static List<String> texts(GuiGraphicsExtractor g) {
        return g.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    private Player steve() {
        // The first player in the level that is not the local player, which on this world is
        // Steve.
        return mc.level.players().stream().filter(p -> p != mc.player).findFirst().orElseThrow();
    }

    @Test
    void espFramesAndLabelsTheSelectedEntities() {
        Esp esp = modules.register(new Esp());
        esp.setEnabled(true);
        GuiGraphicsExtractor g = frame();
        esp.render(g, mc.getDeltaTracker(), cameraFacingSteve());
        // Players and monsters are selected by default: Steve, not the villager.
        assertTrue(texts(g).contains("Steve"), texts(g).toString());
        assertFalse(texts(g).contains("Villager"), texts(g).toString());
        // Besides the label, drawn shapes must have been recorded.
        assertFalse(g.guiRenderState.elements.isEmpty());
    }

    @Test
    void nametagsShowNameHealthDistanceAndPing() {
        Nametags tags = modules.register(new Nametags());
        tags.setEnabled(true);
        GuiGraphicsExtractor g = frame();
        tags.render(g, mc.getDeltaTracker(), cameraFacingSteve());
        List<String> shown = texts(g);
        assertTrue(shown.contains("Steve"), shown.toString());
        // "20" is Steve's health.
        assertTrue(shown.contains("20"), shown.toString());
        // 6.7 m away, 20 ms in the player list.
        assertTrue(shown.contains("7m   20ms"), shown.toString());
    }

    @Test
    void tracersLineToPlayersAndVillagersButNotItems() {
        Tracers tracers = modules.register(new Tracers(new FriendManager()));
        tracers.setEnabled(true);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = mc.player.getEyePosition();
        List<WorldEsp.Line> lines = new ArrayList<>();
        // Two lines, one to Steve and one to the villager, and none to the dropped item.
        tracers.collect(lines, camera, 1f);
        assertEquals(2, lines.size());
        Player steve = steve();
        // The tracer ends at Steve's x and z and at half his height above his feet.
        assertTrue(lines.stream().anyMatch(l -> l.x1() == steve.getX() && l.z1() == steve.getZ()
                && Math.abs(l.y1() - (steve.getY() + steve.getBbHeight() / 2)) < 1e-6));
    }

    @Test
    void itemEspBoxesTheDroppedItem() {
        ItemESP itemEsp = modules.register(new ItemESP());
        ((ModeSetting) itemEsp.setting("Style")).set("Box");
        itemEsp.setEnabled(true);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        itemEsp.collect(boxes);
        assertEquals(1, boxes.size());
        Vec3 centre = boxes.get(0).bounds().getCenter();
        assertEquals(1.5, centre.x, 1e-6);
        assertEquals(-2.5, centre.z, 1e-6);
    }

    @Test
    void storageEspBoxesAChestAndTheWorldPassDrawsItWithEspAndTracersEachFrame() throws IOException {
        // The world pass runs from host frames, so the client's hooks need to reach these modules.
        TestClient.useModules(modules);
        BlockPos at = new BlockPos(2, 64, 2);
        // A block named chest with a block entity, at 2, 64, 2.
        mc.level.setBlock(at, new Block("chest", new Block.Properties().blockEntity()).defaultBlockState());
        StorageESP storage = modules.register(new StorageESP());
        storage.setEnabled(true);
        // The tick lets the module scan for the chest before anything is collected.
        modules.bus().post(TickEvent.INSTANCE);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        storage.collect(boxes);
        assertEquals(1, boxes.size());
        // The box is the chest block's own cube, centred at 2.5, 64.5, 2.5.
        assertEquals(new AABB(at).getCenter(), boxes.get(0).bounds().getCenter());

        // The world pass joined as the client joins it, with Esp (Shaded) and Tracers on too, over a few host frames.
        Esp esp = modules.register(new Esp());
        ((ModeSetting) esp.setting("Mode")).set("Shaded");
        esp.setEnabled(true);
        Tracers tracers = modules.register(new Tracers(new FriendManager()));
        tracers.setEnabled(true);
        List<Record> drawn = new ArrayList<>();
        WorldEsp world = new WorldEsp();
        // Records whatever the pass hands this box source after Esp and StorageESP have added to
        // it.
        world.addSource(out -> {
            esp.collect(out);
            storage.collect(out);
            drawn.addAll(out);
        });
        world.addLineSource(tracers::collect);
        world.addLineSource(storage::lines);
        // Registered last among the line sources, so it copies the lines the earlier sources added
        // for this frame.
        world.addLineSource((out, camera, partialTick) -> drawn.addAll(out));
        world.register();
        for (int i = 0; i < 3; i++) {
            // Cleared each frame, so after the loop the list holds only the last frame's draws.
            drawn.clear();
            HostExample.tick(mc);
        }
        // The last frame still draws (a failed draw turns the pass off): Steve's fill, the chest, two tracers.
        assertEquals(4, drawn.size(), drawn.toString());
        Vec3 steve = steve().getBoundingBox().getCenter();
        // A shaded box carries a fill alpha above zero in the top byte and is centred on Steve's
        // bounding box.
        assertTrue(drawn.stream().anyMatch(d -> d instanceof WorldEsp.Box b && b.fillArgb() >>> 24 > 0
                && b.bounds().getCenter().equals(steve)), drawn.toString());
        assertNotNull(LevelProjection.ahead(1.5f));
        try (var files = Files.list(Path.of("."))) {
            // A JVM crash leaves an hs_err log in the working directory, so finding none shows
            // native drawing did not bring the process down.
            assertFalse(files.anyMatch(f -> f.getFileName().toString().startsWith("hs_err")), "the JVM crashed");
        }
    }

    @Test
    void oreEspBoxesShownOresOnly() {
        mc.level.setBlock(new BlockPos(-2, 62, 1), new Block("diamond_ore", new Block.Properties()).defaultBlockState());
        // Coal is off by default.
        mc.level.setBlock(new BlockPos(-3, 62, 1), new Block("coal_ore", new Block.Properties()).defaultBlockState());
        OreESP ores = modules.register(new OreESP());
        ores.setEnabled(true);
        // The tick runs the ore scan.
        modules.bus().post(TickEvent.INSTANCE);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        ores.collect(boxes);
        assertEquals(List.of(new AABB(new BlockPos(-2, 62, 1)).getCenter()),
                boxes.stream().map(b -> b.bounds().getCenter()).toList());
        // The diamond box carries its ore's outline colour.
        assertEquals(0xFF5AC8FA, boxes.get(0).outlineArgb());
    }

    @Test
    void logoutSpotsMarkAPlayerWhoLeaves() {
        LogoutSpots spots = modules.register(new LogoutSpots(new FriendManager()));
        spots.setEnabled(true);
        // The first tick only records the level.
        modules.bus().post(TickEvent.INSTANCE);
        modules.bus().post(TickEvent.INSTANCE);
        Player steve = steve();
        // Steve leaves: out of the level and out of the server's player list.
        mc.level.removeEntity(steve.getId(), Entity.RemovalReason.DISCARDED);
        // A new connection whose player list holds only the local player, so Steve is gone from
        // both the level and the list.
        mc.connection = new ClientPacketListener();
        mc.connection.addPlayerInfo(new PlayerInfo(mc.player.getGameProfile(), 20, GameType.SURVIVAL));
        modules.bus().post(TickEvent.INSTANCE);

        GuiGraphicsExtractor g = frame();
        // The marker is drawn with Steve's name at the spot where he left.
        spots.render(g, mc.getDeltaTracker(), cameraFacingSteve(), TempleNzClient.ui());
        assertTrue(texts(g).contains("Steve"), texts(g).toString());
    }

    @Test
    void itemEspGlowsOnlyTheSelectedItemsWhenAskedTo() {
        ItemESP itemEsp = modules.register(new ItemESP());
        itemEsp.setEnabled(true);
        Entity item = null;
        // Keeps the last item entity found in the level.
        for (Entity e : mc.level.entitiesForRendering()) if (e instanceof ItemEntity) item = e;
        // Glow is the default style: no boxes, an outline for the item and for nothing else.
        List<WorldEsp.Box> boxes = new ArrayList<>();
        itemEsp.collect(boxes);
        assertTrue(boxes.isEmpty());
        assertTrue(ItemESP.glows(item));
        assertFalse(ItemESP.glows(steve()));
        ((ModeSetting) itemEsp.setting("Highlight")).set("Selected items");
        // Narrowing to selected items keeps the glow, as a totem is in the default selection.
        assertTrue(ItemESP.glows(item), "a totem is selected by default");
        ((EntitySelection) itemEsp.setting("Selected items")).clear();
        // With the selection emptied, the item no longer glows.
        assertFalse(ItemESP.glows(item));
    }

    @Test
    void tracersLeaveOutFriendsWhenFriendsAreOff() {
        FriendManager friends = new FriendManager();
        friends.add("Steve");
        Tracers tracers = modules.register(new Tracers(friends));
        ((BoolSetting) tracers.setting("Friends")).set(false);
        tracers.setEnabled(true);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = mc.player.getEyePosition();
        List<WorldEsp.Line> lines = new ArrayList<>();
        tracers.collect(lines, camera, 1f);
        // Only the villager is left.
        assertEquals(1, lines.size());
        // The remaining line leads to the villager at x -4.5.
        assertEquals(-4.5, lines.get(0).x1(), 1e-6);
    }

    @Test
    void oreEspExposedOnlyHidesBuriedOres() {
        BlockPos buried = new BlockPos(-2, 63, 1);
        // Stone on all six sides buries the ore completely.
        for (Direction side : Direction.values())
            mc.level.setBlock(buried.relative(side), Blocks.STONE.defaultBlockState());
        mc.level.setBlock(buried, new Block("diamond_ore", new Block.Properties()).defaultBlockState());
        OreESP ores = modules.register(new OreESP());
        ores.setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        ores.collect(boxes);
        // By default a buried ore is still boxed.
        assertEquals(1, boxes.size());
        ((BoolSetting) ores.setting("Exposed only")).set(true);
        // A new scan is needed after changing the setting before the result changes.
        modules.bus().post(TickEvent.INSTANCE);
        boxes.clear();
        ores.collect(boxes);
        assertTrue(boxes.isEmpty());
    }

    @Test
    void aLogoutMarkerGoesWhenThePlayerRejoinsAndIsPaintedWithItsLook() throws InterruptedException {
        LogoutSpots spots = modules.register(new LogoutSpots(new FriendManager()));
        spots.setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        modules.bus().post(TickEvent.INSTANCE);
        Player steve = steve();
        // Kept so Steve can be listed again later by restoring it.
        ClientPacketListener listed = mc.connection;
        mc.level.removeEntity(steve.getId(), Entity.RemovalReason.DISCARDED);
        // The new connection has no player list entries, so Steve is neither in the level nor
        // listed.
        mc.connection = new ClientPacketListener();
        modules.bus().post(TickEvent.INSTANCE);

        // The statue fades in, then is painted in the look's material; its glow asks for the glow buffer.
        Thread.sleep(50);
        Fx fx = new Fx();
        fx.addSource("logoutSpots", spots::emit);
        spots.emit(fx, 1f);
        assertTrue(Look.glowingRecently());

        // Steve is listed again: the marker goes.
        mc.connection = listed;
        modules.bus().post(TickEvent.INSTANCE);
        GuiGraphicsExtractor g = frame();
        spots.render(g, mc.getDeltaTracker(), cameraFacingSteve(), TempleNzClient.ui());
        assertTrue(g.texts.isEmpty());
    }
}
