/*
 * Drives each sight module the way the game loop would. Each test registers the module on a fresh
 * ModuleManager with its own EventBus, sets its settings by name through trySet, enables it, and
 * posts TickEvent.INSTANCE where the module works per tick. join() and leave() wrap every test in
 * a world session, so targets, keys and detachment from one test do not reach the next. Render
 * results are read by handing the module an empty list of WorldEsp boxes or lines to fill, then
 * comparing bounds as six corner values.
 */
package nz.telnevio.client.modules.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.hud.BlockInfo;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.DetachedCamera;
import nz.telnevio.client.util.Waypoints;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.event.TooltipEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/** Highlight, ESP, x-ray, camera, projectile, tooltip, glint and waypoint modules on the stand-in world, enabled as when Free access is granted. */
class SightModulesTest {
    /**
     * The client singleton is shared by every test, which is why leave() resets what tests set on
     * it directly.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * JUnit builds a new instance of the class for each test method by default, so each test gets
     * its own manager and bus with no modules carried over.
     */
    private final ModuleManager modules = new ModuleManager(new EventBus());

    @BeforeEach
    void join() {
        HostExample.joinWorld(mc);
    }

    @AfterEach
    void leave() {
        mc.disconnectFromWorld(Component.literal(""));
        // Tests assign the hit result and press the forward key themselves, so both are reset here
        // explicitly and not left to the disconnect.
        mc.hitResult = null;
        mc.options.keyUp.setDown(false);
    }

    private void tick() {
        // The shared TickEvent singleton reaches the per-tick handler of every module registered
        // on this manager's bus.
        modules.bus().post(TickEvent.INSTANCE);
    }

    /**
     * Orders the box as min x, y, z then max x, y, z, so a whole AABB can be checked with one
     * assertArrayEquals.
     */
    private static double[] corners(AABB box) {
        return new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
    }

    @Test
    void blockHighlightBoxesTheBlockInViewAndCardsIt() {
        BlockHighlight highlight = modules.register(new BlockHighlight());
        highlight.setEnabled(true);
        // The ray hits the top face of the block at 0, 63, 0, so the outline is that one cube,
        // from 0, 63, 0 to 1, 64, 1.
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        highlight.collect(boxes);
        assertArrayEquals(new double[] {0, 63, 0, 1, 64, 1}, corners(boxes.get(0).bounds()));
        BlockInfo card = highlight.info(false);
        assertEquals("0, 63, 0", card.coords());
    }

    @Test
    void blockHighlightFaceShapeIsASlabOnTheHitSideAndNothingWithoutATarget() {
        BlockHighlight highlight = modules.register(new BlockHighlight());
        highlight.setEnabled(true);
        highlight.setting("Shape").trySet("Face");
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        highlight.collect(boxes);
        // The Face shape is a slab 0.003 thick laid on the hit side: the UP face of block 63 is at
        // y 64, so the box runs from 64 to 64.003; the tolerance absorbs floating error in that
        // sum.
        assertArrayEquals(new double[] {0, 64, 0, 1, 64.003, 1}, corners(boxes.get(0).bounds()), 1e-9);
        // A miss is no target, so nothing is boxed and info returns null.
        mc.hitResult = BlockHitResult.miss(new Vec3(0, 64, 0), Direction.UP, new BlockPos(0, 64, 0));
        boxes.clear();
        highlight.collect(boxes);
        assertTrue(boxes.isEmpty());
        assertNull(highlight.info(false));
    }

    @Test
    void blockEspBoxesTheNearestChosenBlocksAndHonoursTheDepthLimit() {
        BlockESP esp = modules.register(new BlockESP());
        esp.setEnabled(true);
        esp.setting("Blocks").trySet("stone");
        esp.setting("Max shown").trySet("64");
        // Ten ticks give the scan time to run; the test then expects exactly the 64 boxes Max
        // shown allows, so the cap is what limits the count.
        for (int i = 0; i < 10; i++) tick();
        List<WorldEsp.Box> boxes = new ArrayList<>();
        esp.collect(boxes);
        assertEquals(64, boxes.size());
        // The pillar at 5, 64..66, -3 is not below Y 64: only the floor is left.
        esp.setting("Only below Y").trySet("true");
        esp.setting("Below Y").trySet("64");
        // One tick after the filter changes is enough for the depth limit to apply.
        tick();
        boxes.clear();
        esp.collect(boxes);
        assertFalse(boxes.isEmpty());
        // Every box left must start at y 63, the floor layer just under the limit.
        assertTrue(boxes.stream().allMatch(b -> b.bounds().minY == 63), "a block at or above Y 64 is shown");
    }

    @Test
    void xrayHidesAllButTheChosenBlocksWhileOn() {
        Xray xray = modules.register(new Xray());
        // Blocks are chosen before enabling, so hides answers by the bedrock list from the start.
        xray.setting("Blocks").trySet("bedrock");
        xray.setEnabled(true);
        // While on, a block not in the list is hidden, while a listed block and air are not.
        assertTrue(Xray.hides(Blocks.STONE.defaultBlockState()));
        assertFalse(Xray.hides(Blocks.BEDROCK.defaultBlockState()));
        assertFalse(Xray.hides(Blocks.AIR.defaultBlockState()));
        // Running the queued client tasks must have caused at least one chunk mesh rebuild, so the
        // view reflects the hidden blocks.
        mc.runTasks();
        assertTrue(mc.levelExtractor.rebuilds > 0, "the chunk meshes are not rebuilt");
        xray.setEnabled(false);
        // Once off, hides answers false even for blocks outside the list.
        assertFalse(Xray.hides(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void zoomNarrowsTheViewAndTheWheelZoomsFurther() {
        Zoom zoom = modules.register(new Zoom());
        // With Smooth off, fov jumps straight to its target, so it can be read on the same call.
        zoom.setting("Smooth").trySet("false");
        zoom.setEnabled(true);
        // The starting zoom divides fov by 4: 70 becomes 17.5.
        assertEquals(70f / 4, Zoom.fov(70f), 1e-4);
        // One wheel step raises the divisor to 5, so 70 becomes 14, and scroll returns true to
        // claim the wheel; mouse sensitivity then scales by 1/5, which is 0.2.
        assertTrue(Zoom.scroll(1));
        assertEquals(70f / 5, Zoom.fov(70f), 1e-4);
        assertEquals(0.2, Zoom.mouseScale(), 1e-6);
        zoom.setEnabled(false);
        // Off, fov passes through unchanged and scroll returns false, leaving the wheel to the
        // game.
        assertEquals(70f, Zoom.fov(70f), 1e-4);
        assertFalse(Zoom.scroll(1));
    }

    @Test
    void freecamMovesTheCameraNotThePlayerAndFreelookTakesOver() {
        Freecam freecam = modules.register(new Freecam());
        Freelook freelook = modules.register(new Freelook());
        freecam.setEnabled(true);
        Vec3 start = mc.player.position();
        mc.options.keyUp.setDown(true);
        // One tick with forward held moves the detached camera south from z 0.5 to 1.1, while the
        // player's body stays where it was.
        tick();
        // Facing south (yaw 0) at 0.6 blocks a tick.
        assertEquals(0.5 + 0.6, DetachedCamera.position(1).z, 1e-6);
        assertEquals(start, mc.player.position());
        assertTrue(DetachedCamera.freecam(), "the keyboard input hook leaves the body its keys");
        // Only one module may hold the camera, so enabling Freelook turns Freecam off and ends
        // freecam mode.
        freelook.setEnabled(true);
        assertFalse(freecam.isEnabled(), "two modules hold the camera");
        assertFalse(DetachedCamera.freecam());
        // Leaving the world ends the detachment on the next tick.
        mc.disconnectFromWorld(Component.literal(""));
        tick();
        assertFalse(freelook.isEnabled());
    }

    @Test
    void trajectoriesMarkWhereAHeldPearlLands() {
        Trajectories trajectories = modules.register(new Trajectories());
        trajectories.setEnabled(true);
        // An item named ender_pearl in the main hand and a pitch of 30 degrees downward give the
        // path that is traced.
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item("ender_pearl", new Item.Properties())));
        mc.player.setXRot(30);
        List<WorldEsp.Box> boxes = new ArrayList<>();
        trajectories.collect(boxes);
        assertFalse(boxes.isEmpty(), "no landing marked");
        // It lands on the stone floor, south of the player.
        AABB landing = boxes.get(0).bounds();
        assertEquals(63, landing.minY, 1e-9);
        assertTrue(landing.minZ > 1);
    }

    @Test
    void betterTooltipsListFoodUnderTheNameAndPreviewAShulkerBox() {
        TestClient.useModules(modules);
        modules.register(new BetterTooltips()).setEnabled(true);
        Item bread = new Item("bread", new Item.Properties().food(new FoodProperties(5, 6.0f)));
        // Starts with two lines, so the food line inserted at index 1 pushes extra to index 2 and
        // the count becomes 3.
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Bread"), Component.literal("extra")));
        modules.bus().post(new TooltipEvent<>(new ItemStack(bread), lines));
        assertEquals(3, lines.size());
        // The text carries the 5 hunger and 6.0 saturation given to FoodProperties.
        assertEquals("5 hunger  ·  6.0 saturation", lines.get(1).getString());
        // What the tooltip image hook answers for a box holding bread.
        ItemStack box = new ItemStack(new ShulkerBoxBlock("shulker_box", null, new Block.Properties()));
        box.set(DataComponents.CONTAINER, new DataComponents.ContainerContents(List.of(new ItemStack(bread))));
        // A shulker box whose container component holds bread must yield a preview image.
        assertTrue(BetterTooltips.image(box).isPresent());
    }

    @Test
    void glintColorRepaintsTheGlintInTheChosenColourAndSetsItsSpeed() {
        GlintColor glint = modules.register(new GlintColor());
        glint.setting("Color").trySet("Custom");
        glint.setting("Custom color").trySet("#FF0000");
        // Colour and custom value are set before enabling, and one tick lets the module build its
        // replacement texture.
        glint.setEnabled(true);
        tick();
        // The host's glint art stands in as a 2 x 2 test resource, brightest at the top left.
        Identifier item = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
        var texture = mc.getTextureManager().getTexture(item);
        assertNotNull(texture, "the glint texture is not replaced");
        int top = texture.getPixels().getPixel(0, 0);
        // The pixel must keep a full red channel and a green strictly between 0 and 255.
        assertEquals(0xFF, (top >> 16) & 0xFF);
        assertTrue(((top >> 8) & 0xFF) > 0 && ((top >> 8) & 0xFF) < 0xFF, Integer.toHexString(top));
        // What the glint texturing hook scales its clock by.
        glint.setting("Speed").trySet("200");
        // Speed is a percentage: 200 gives a clock factor of 2.0.
        assertEquals(2.0, GlintColor.active().speedFactor(), 1e-9);
        glint.setEnabled(false);
        // Disabling removes the replacement texture, so the lookup returns null again.
        assertNull(mc.getTextureManager().getTexture(item));
    }

    @Test
    void waypointsStandAsBeamsExceptNearbyOnes(@TempDir Path game) {
        // Each run points the game directory at its own empty temporary folder before the module
        // is registered.
        FabricLoader.getInstance().setGameDir(game);
        WaypointsModule waypoints = modules.register(new WaypointsModule());
        waypoints.setEnabled(true);
        Waypoints.add("Base", 100, 70, 0);
        Waypoints.add("Here", 1, 64, 0);
        List<WorldEsp.Line> beams = new ArrayList<>();
        waypoints.lines(beams, null, 0);
        // The one within 3 m is hidden; the other stands from its foot to above the world.
        assertEquals(1, beams.size());
        WorldEsp.Line beam = beams.get(0);
        // The beam is vertical: it starts at the foot, y 70, and its end x equals its start x,
        // 100.
        assertEquals(List.of(100.0, 70.0, 100.0), List.of(beam.x0(), beam.y0(), beam.x1()));
        assertTrue(beam.y1() > mc.level.getMaxY());
        // Below 1000, distance rounds to whole metres, so 184.3 gives 184 m; larger values switch
        // to km, with 3240 giving 3.24 km and 12340 giving 12.3 km.
        assertEquals("184 m", WaypointsModule.distance(184.3));
        assertEquals("3.24 km", WaypointsModule.distance(3240));
        assertEquals("12.3 km", WaypointsModule.distance(12_340));
    }
}
