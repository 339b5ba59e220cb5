/*
 * Feeds explored terrain to MapStore and draws the HUD minimap from what it holds. Loaded chunks
 * and chunks with changed blocks are queued while terrain recording is on. Each tick passes both
 * record switches to MapStore.tick and opens the full map on a fresh key press. drawMinimap paints
 * back to front: panel, clipped background, chunk grid, tiles, trail and players, then waypoint
 * markers, the player's arrow, the north letter and the coordinate capsule. Rotation is held in
 * the MapRenderer.View, and every world-to-screen placement goes through it.
 */
package nz.telnevio.client.modules.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.sdl.SDLScancode;

import nz.telnevio.client.gui.MapScreen;
import nz.telnevio.client.map.MapRenderer;
import nz.telnevio.client.map.MapStore;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Sprites;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.util.KeyEdge;
import nz.telnevio.client.util.Waypoints;
import nz.telnevio.client.util.WorldEvents;
import nz.telnevio.event.ChunkEvent;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * The world map: explored terrain and a line for everywhere you have walked, per server, drawn by
 * {@link MapScreen} (the full map) and {@link #drawMinimap} (in the HUD, movable in Edit HUD).
 */
public final class WorldMap extends Module {

    private final KeybindSetting openKey = add(
            new KeybindSetting("Open map key", SDLScancode.SDL_SCANCODE_M)
                    .describe("Opens the full-screen map. Press it again or Esc to close."));
    private final BoolSetting terrain;
    private final BoolSetting trail;
    private final BoolSetting players;

    private final BoolSetting minimap;
    private final NumberSetting minimapSize;
    private final NumberSetting minimapZoom;
    private final BoolSetting rotate;
    private final BoolSetting minimapWaypoints;
    private final BoolSetting minimapCoords;

    /**
     * Wraps openKey so the tick handler sees one press per key-down, not one per tick while it is
     * held.
     */
    private final KeyEdge openEdge;

    public WorldMap() {
        super("Map", Category.RENDER, "Records explored terrain and the path you travel, per "
                                      + "server, saved between sessions. Press its key for a "
                                      + "full-screen map with your waypoints; the minimap shows "
                                      + "the same in the HUD.");
        // The action hands open to Minecraft.execute, so the screen is set later from the client's
        // task queue rather than inside the settings callback.
        add(new ActionSetting("Open", "Open map", () -> Minecraft.getInstance().execute(WorldMap::open)));
        terrain = add(new BoolSetting("Record terrain", true)
                .describe("Records each loaded chunk to the map."));
        trail = add(new BoolSetting("Record path", true)
                .describe("Records where you have travelled and draws it as a line."));
        players = add(new BoolSetting("Show players", true)
                .describe("Shows other players within view distance on both maps."));

        group("Minimap");
        minimap = add(new BoolSetting("Minimap", true)
                .describe("A minimap in the HUD. Move it in Edit HUD."));
        minimapSize = add(new NumberSetting("Size", 120, 60, 320, 5, " px")
                .describe("Minimap size. You can also scroll over it in Edit HUD to resize it.")
                .visibleWhen(minimap::get));
        minimapZoom = add(new NumberSetting("Zoom", 1, 0.25, 8, 0.25, "x")
                .describe("Pixels per block on the minimap.").visibleWhen(minimap::get));
        rotate = add(new BoolSetting("Rotate with view", false)
                .describe("Rotates the minimap so the direction you face is always up.")
                .visibleWhen(minimap::get));
        minimapWaypoints = add(new BoolSetting("Waypoints", true)
                .describe("Shows waypoints on the minimap, pinned to the edge when out of range.")
                .visibleWhen(minimap::get));
        minimapCoords = add(new BoolSetting("Coordinates", true)
                .describe("Shows your coordinates under the minimap.").visibleWhen(minimap::get));

        openEdge = new KeyEdge(openKey);

        on(ChunkEvent.class, event -> {
            // Unload events are ignored. Only LevelChunk instances are queued, by position, so
            // MapStore receives a ChunkPos and never the chunk itself.
            if (!event.isLoaded() || !terrain.get()) return;
            if (event.chunk() instanceof LevelChunk chunk) MapStore.get().queue(chunk.getPos());
        });
        WorldEvents.onBlockChanged((position, oldState, newState) -> {
            // This listener checks isEnabled itself. An edited block re-queues its whole chunk, so
            // the stored tile can pick up the change.
            if (isEnabled() && terrain.get()) MapStore.get().queue(ChunkPos.containing(position));
        });
        on(TickEvent.class, event -> {
            // Both switches are read on every tick, so turning either off takes effect on the next
            // tick. The map key is checked after the store's tick.
            MapStore.get().tick(terrain.get(), trail.get());
            if (openEdge.pressed()) open();
        });
    }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a player. The screen open at that moment is passed into MapScreen.
        if (mc.player != null) mc.gui.setScreen(new MapScreen(mc.gui.screen()));
    }

    public KeybindSetting openKey() {
        return openKey;
    }

    public boolean showPlayers() {
        return players.get();
    }

    /** Whether the minimap draws at all — on and the switch set. */
    public boolean minimapOn() {
        // Both must hold: a disabled module hides the minimap even with the switch on.
        return isEnabled() && minimap.get();
    }

    /** The minimap's size in pixels. */
    public float minimapSize() {
        return minimapSize.getFloat();
    }

    /** Draws the minimap filling {@code (x, y, size, size)}, facing up unless rotating with the view. */
    public void drawMinimap(GuiGraphicsExtractor extractor, Ui ui, float x, float y, float size, float scale,
            float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int accent = Theme.primary() & 0xFFFFFF;
        float radius = 11.0f * scale;

        ui.glass(x, y, size, size, radius);
        ui.fill(x, y, size, size, radius, 0x2E000000);

        float embed = 4.0f * scale;
        float left = x + embed;
        float top = y + embed;
        float right = x + size - embed;
        float bottom = y + size - embed;
        Vec3 position = mc.player.getPosition(partialTicks);
        double playerX = position.x;
        double playerZ = position.z;
        float yaw = mc.player.getViewYRot(partialTicks);
        // Map rotation that puts the facing direction up; zero when not rotating with the view.
        float upright = rotate.get() ? (float) Math.toRadians(180.0f - yaw) : 0.0f;

        float centerX = x + size / 2.0f;
        float centerY = y + size / 2.0f;
        // Zoom is in blocks per pixel before UI scale. Zoom 1 at scale 2 is 2 px per block, so a
        // chunk spans 32 px.
        float pixelsPerBlock = minimapZoom.getFloat() * scale;
        MapRenderer.View view = new MapRenderer.View(centerX, centerY, playerX, playerZ, pixelsPerBlock, upright);

        // The scissor clips background, grid, tiles, trail and players to the inner square. It is
        // released before the outline so the outline is not cut off.
        extractor.enableScissor(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        Draw2D.rect(extractor, left, top, right, bottom, 0x8C0E1013);
        chunkGrid(extractor, view, left, top, right, bottom, pixelsPerBlock);

        MapRenderer.tiles(extractor, view, size * 0.75f, 64);
        if (trail.get()) {
            MapRenderer.trail(extractor, view, MapStore.get().trail(MapRenderer.dimension()), left, top,
                    right, bottom, 0xFF000000 | accent, 1.3f * scale);
        }

        if (players.get()) MapRenderer.players(extractor, view, 2.4f * scale, 0xFFFF5A5F);
        extractor.disableScissor();

        Draw2D.outline(extractor, left, top, right, bottom, Math.max(0.5f, 0.6f * scale), 0x26FFFFFF);

        // Waypoints are clamped to the rim when out of range; only those in range get a name.
        float arrowAngle = rotate.get() ? 0.0f : (float) Math.toRadians(yaw + 180.0f);
        if (minimapWaypoints.get()) {
            String dimension = MapRenderer.dimension();
            float margin = 5.0f * scale;
            extractor.enableScissor(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            for (Waypoints.Waypoint waypoint : Waypoints.visibleIn(dimension)) {
                double[] here = waypoint.in(dimension);
                float[] screen = view.toScreen(here[0], here[2]);
                // Out-of-range waypoints are clamped into the inner square, with a wider margin at
                // the top and one pixel at the bottom.
                float clampedX = Math.max(left + margin, Math.min(right - margin, screen[0]));
                float clampedY = Math.max(top + margin * 2, Math.min(bottom - 1, screen[1]));
                // A waypoint counts as pinned if clamping moved either coordinate. Pinned markers
                // are drawn smaller (11 against 14) and at alpha 0xB0.
                boolean pinned = clampedX != screen[0] || clampedY != screen[1];
                int base = 0xFF000000 | (waypoint.color & 0xFFFFFF);
                float tipY = Sprites.marker(extractor, clampedX, clampedY, pinned ? 11 * scale : 14 * scale,
                        pinned ? 0xB0000000 | (waypoint.color & 0xFFFFFF) : base);
                // The name sits just above the tip height that Sprites.marker returns. Pinned
                // markers get no name.
                if (!pinned) label(extractor, ui, waypoint.name, clampedX, tipY - 1.5f * scale, 6.5f * scale, scale);
            }
            extractor.disableScissor();
        }

        // The player's arrow at the centre.
        Sprites.arrow(extractor, centerX, centerY, 13.0f * Math.max(0.8f, scale), arrowAngle, 0xFFFFFFFF);

        // The north marker sits on the rim, in the direction of world north from the player.
        float[] pole = view.toScreen(playerX, playerZ - 10000);
        double northX = pole[0] - centerX;
        double northY = pole[1] - centerY;
        // The 0.001 floors keep the divisions finite when a component is zero.
        double northLength = Math.max(0.001, Math.hypot(northX, northY));
        float inset = size / 2.0f - embed - 7.0f * scale;
        // The stretch scales the unit vector out to a square of half-width inset. Pointing
        // straight up gives an x part of 0 and a y part of 1, so the stretch is inset. At 45
        // degrees both parts are about 0.707, so the stretch is about 1.41 times inset and the
        // letter lands in the corner.
        double stretch = Math.min(inset / Math.max(0.001, Math.abs(northX / northLength)),
                inset / Math.max(0.001, Math.abs(northY / northLength)));
        float northArrowX = (float) (centerX + northX / northLength * stretch);
        float northArrowY = (float) (centerY + northY / northLength * stretch);
        float letter = ui.textWidth("N", Fonts.SEMIBOLD, 8.0f * scale);
        // A darker copy offset by half a pixel is drawn first, leaving a shadow under the white
        // letter drawn next.
        ui.textMiddle("N", northArrowX - letter / 2 + 0.5f * scale, northArrowY + 0.6f * scale, 8.0f * scale, 0x8C000000, Fonts.SEMIBOLD);
        ui.textMiddle("N", northArrowX - letter / 2, northArrowY, 8.0f * scale, 0xF2FFFFFF, Fonts.SEMIBOLD);

        if (minimapCoords.get()) {
            String coords = StreamerMode.xyz(mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ());
            float width = ui.textWidth(coords, Fonts.MEDIUM, 7.5f * scale) + 14.0f * scale;
            float height = 14.0f * scale;
            // The capsule sits outside the minimap square, 4 scaled pixels below it, so it adds
            // height below the size passed in.
            float capsuleY = y + size + 4.0f * scale;
            float capsuleX = centerX - width / 2.0f;
            ui.glass(capsuleX, capsuleY, width, height, height / 2.0f);
            ui.fill(capsuleX, capsuleY, width, height, height / 2.0f, 0x2E000000);
            ui.textMiddle(coords, capsuleX + 7.0f * scale, capsuleY + height / 2.0f, 7.5f * scale, 0xE6FFFFFF, Fonts.MEDIUM);
        }
    }

    /** A pill carrying a name under a point. */
    public static void label(GuiGraphicsExtractor graphics, Ui ui, String text, float x, float baseline, float size, float scale) {
        float width = ui.textWidth(text, Fonts.SEMIBOLD, size);
        float height = size + 4.0f * scale;
        float capsuleX = x - width / 2 - 3.5f * scale;
        float topY = baseline - height;
        // The corner radius is half the height times the window's GUI scale, which gives the pill
        // its round ends.
        Draw2D.pixelRound(graphics, capsuleX, topY, capsuleX + width + 7.0f * scale, baseline, height / 2 * Minecraft.getInstance().getWindow().getGuiScale(), 0xB8101216);
        ui.textMiddle(text, capsuleX + 3.5f * scale, topY + height / 2, size, 0xFFFFFFFF, Fonts.SEMIBOLD);
    }

    /** 16-block chunk lines, faint and only where they would be visible. */
    private static void chunkGrid(GuiGraphicsExtractor graphics, MapRenderer.View view, float left, float top,
            float right, float bottom, float pixelsPerBlock) {
        // The grid is skipped when a chunk spans under 6 px. Zoom 0.25 at scale 1 gives 4 px and
        // no grid. Zoom 0.5 gives 8 px and draws it.
        if (pixelsPerBlock * 16 < 6) return;
        // Only drawn when the map is not rotated.
        if (view.angle() != 0) return;
        int colour = 0x0FFFFFFF;
        // With no rotation, the top-left and bottom-right corners give the smallest and largest
        // visible world x and z.
        double[] worldAtLeft = view.toWorld(left, top);
        double[] worldAtRight = view.toWorld(right, bottom);
        // The start is floored to a chunk boundary. A left edge at x -37 gives floor(-2.3125) =
        // -3, so the first line is at -48, just outside the clip.
        for (int world = (int) Math.floor(worldAtLeft[0] / 16) * 16; world <= worldAtRight[0]; world += 16) {
            // The z argument is irrelevant here because an unrotated view maps x alone to screen
            // x.
            float gridX = view.toScreen(world, 0)[0];
            Draw2D.rect(graphics, gridX, top, gridX + 0.5f, bottom, colour);
        }
        for (int world = (int) Math.floor(worldAtLeft[1] / 16) * 16; world <= worldAtRight[1]; world += 16) {
            float gridY = view.toScreen(0, world)[1];
            Draw2D.rect(graphics, left, gridY, right, gridY + 0.5f, colour);
        }
    }
}
