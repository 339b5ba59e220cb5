package nz.telnevio.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.util.ServerKey;

/**
 * Per server, per dimension map tiles and trail, living under config/templenz/map/server/dimension. Tiles are 256 blocks each way,
 * written to disk as PNG files. Only a limited number of tiles stay in RAM; the rest load from disk as they come into view.
 */
public final class MapStore {

    public static final int TILE = 256;
    private static final int MAX_LOADED = 200;
    private static final int DISK_LOADS_PER_DRAW = 12;
    private static final int TRAIL_STEP = 6; // record a point every this many blocks
    private static final int TRAIL_BREAK = 96; // a jump longer than this starts a new segment of the trail
    /** x coordinate marking a break in the trail (a logout or a long jump). */
    public static final int BREAK = Integer.MIN_VALUE;

    public static final class Tile {
        final int tx;
        final int tz;
        NativeImage image; // ARGB, y grows south
        DynamicTexture texture;
        Identifier id;
        boolean dirty; // changed since it was last written to disk
        boolean upload; // changed since the texture last took its pixels
        boolean drawn; // requested for drawing since the last trim (trim never drops it)
        long used;

        Tile(int tx, int tz) {
            this.tx = tx;
            this.tz = tz;
        }
    }

    private static final MapStore INSTANCE = new MapStore();

    public static MapStore get() {
        return INSTANCE;
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(INSTANCE::leave));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> INSTANCE.flush());
        ClientTickEvents.END_CLIENT_TICK.register(client -> INSTANCE.trim());
    }

    private String server;
    private String dimension;

    /**
     * Access order: iteration runs from the tile least recently fetched through get to the most
     * recent one, which is the order trim evicts in. containsKey does not change the order.
     */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(64, 0.75f, true);
    private final Set<Long> onDisk = new HashSet<>();
    private final LinkedHashSet<Long> chunkQueue = new LinkedHashSet<>();
    private final Map<String, List<int[]>> trails = new HashMap<>(); // dimension -> x,z points (a BREAK marks a gap and a jump away)
    private final Set<String> trailDirty = new HashSet<>();
    private int textureSerial;
    private long lastSave;

    private MapStore() {}

    // -- paths --

    private static Path root() {
        return FabricLoader.getInstance().getConfigDir().resolve("templenz").resolve("map");
    }

    private Path dir(String server, String dimension) {
        return root().resolve(server).resolve(dimension);
    }

    // -- current server and dimension, following the live connection --

    /** Points the store at the server and dimension you are actually on, and with nobody there this reports the map off. */
    private boolean sync() {
        String server = ServerKey.current();
        String dimension = ServerKey.dimension();
        if (server == null || dimension == null) {
            if (this.server != null) {
                flush();
                unloadAll();
                this.server = null;
                this.dimension = null;
            }
            return false;
        }
        if (!server.equals(this.server)) {
            // Flush and unload while the old server is still set, so tiles and trails go to that
            // server's folder. Setting dimension to null below makes the next block rescan the
            // disk for the new server.
            flush();
            unloadAll();
            trails.clear();
            this.server = server;
            this.dimension = null;
        }
        if (!dimension.equals(this.dimension)) {
            // This save must come before the dimension changes, since the file path is built from
            // the current dimension. Without that, the old dimension's tiles would be written into
            // the new dimension's folder. unloadAll also saves, so it has to run while the old
            // dimension is still set.
            saveTiles();
            unloadAll();
            this.dimension = dimension;
            scanDisk();
        }
        return true;
    }

    private void scanDisk() {
        onDisk.clear();
        Path dir = dir(server, dimension);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(f -> {
                String name = f.getFileName().toString();
                if (!name.endsWith(".png")) return;
                // Names are "tx_tz.png", including negatives such as "-1_-2.png". Other names are
                // skipped.
                String[] parts = name.substring(0, name.length() - 4).split("_");
                if (parts.length != 2) return;
                try {
                    // The chunk position packing is reused here as a key for tile coordinates.
                    onDisk.add(ChunkPos.pack(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
                } catch (NumberFormatException ignored) {}
            });
        } catch (IOException e) {
            TempleNzClient.LOGGER.warn("Could not list map tiles in {}", dir, e);
        }
    }

    /** The server key the map is currently drawing. */
    public String server() {
        return server;
    }

    public String dimension() {
        return dimension;
    }

    // -- recording --

    /** Asks for a chunk to be surveyed on a later tick. Cheap, so the packet listener may call it. */
    public void queue(ChunkPos pos) {
        chunkQueue.add(pos.pack());
    }

    /**
     * Drains part of the chunk queue when {@code scan} is set and notes the player's position in the trail when {@code trail}
     * is set. Flushes to disk once a minute.
     */
    public void tick(boolean scan, boolean trail) {
        Minecraft client = Minecraft.getInstance();
        if (!sync() || client.level == null || client.player == null) return;

        if (scan) {
            int budget = 6;
            Iterator<Long> it = chunkQueue.iterator();
            while (budget > 0 && it.hasNext()) {
                long packed = it.next();
                // The entry is removed even when its chunk is not loaded. It only returns through
                // queue() or the 40 tick refresh below.
                it.remove();
                int cx = ChunkPos.getX(packed);
                int cz = ChunkPos.getZ(packed);
                if (!client.level.hasChunk(cx, cz)) continue; // not loaded, skipped without using the budget
                record(client.level, client.level.getChunk(cx, cz));
                budget--;
            }
            // Every 40 ticks, queue the chunks around the player again so changes there are seen.
            if (client.player.tickCount % 40 == 0) {
                var origin = client.player.chunkPosition();
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        chunkQueue.add(ChunkPos.pack(origin.x() + dx, origin.z() + dz));
            }
        }

        if (trail) addTrail(client.player.getBlockX(), client.player.getBlockZ());

        if (System.currentTimeMillis() - lastSave > 60_000) flush();
    }

    private void addTrail(int x, int z) {
        List<int[]> trail = trail(dimension);
        int[] last = null;
        // Looks back past any BREAK, so the distance is measured from the last real point.
        for (int i = trail.size() - 1; i >= 0; i--) {
            if (trail.get(i)[0] != BREAK) {
                last = trail.get(i);
                break;
            }
        }
        if (last != null) {
            double d = Math.hypot(x - last[0], z - last[1]);
            if (d < TRAIL_STEP) return;
            // Never adds two BREAKs in a row. For example, a last point at 0,0 and a player at
            // 100,0 gives 100 > 96, so a BREAK goes in before the new point. Steps under 6 blocks
            // are ignored.
            if (d > TRAIL_BREAK && trail.get(trail.size() - 1)[0] != BREAK) {
                trail.add(new int[] {BREAK, BREAK}); // mark the jump, the draw leaves a gap here
            }
        }
        trail.add(new int[] {x, z});
        trailDirty.add(dimension);
    }

    // -- surveying --

    private void record(ClientLevel level, LevelChunk chunk) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();

        // floorDiv and floorMod keep negative coordinates right. For example, block x -16 falls in
        // tile -1 at pixel column 240.
        Tile tile = tile(Math.floorDiv(baseX, TILE), Math.floorDiv(baseZ, TILE), true);
        if (tile == null) return;

        boolean ceiling = level.dimensionType().hasCeiling();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The north neighbour of each column, to shade by slope. For the top edge that comes from the
        // chunk to the north, or Integer.MIN_VALUE if that chunk is not loaded.
        int[] northY = new int[17];
        // Seeds the slope reference from the row just north of the chunk. After that, each
        // column's own height becomes the north neighbour for the next row (see northY[x] = y).
        for (int i = 0; i < 16; i++) {
            northY[i] = surfaceY(level, ceiling, baseX + i, baseZ - 1, cursor);
        }

        // A chunk starts on a multiple of 16 and 256 is one too, so ox + 15 never passes 255 and
        // the whole chunk lands in one tile.
        int ox = Math.floorMod(baseX, TILE);
        int oz = Math.floorMod(baseZ, TILE);
        boolean changed = false;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;

                int y = surfaceY(level, ceiling, worldX, worldZ, cursor);
                int argb = 0; // an unloaded column or nothing worth drawing — left as it was
                if (y != Integer.MIN_VALUE) {
                    cursor.set(worldX, y, worldZ);
                    BlockState state = level.getBlockState(cursor);
                    MapColor color = state.getMapColor(level, cursor);
                    if (color != MapColor.NONE) {
                        // Shade against the north neighbour: higher is lighter, lower is darker, water by depth.
                        MapColor.Brightness shade;
                        if (!state.getFluidState().isEmpty() && state.getFluidState().is(FluidTags.WATER)) {
                            int depth = 0;
                            while (depth < 12 && level.getFluidState(cursor.move(0, -1, 0)).is(FluidTags.WATER)) depth++;
                            shade = depth < 2
                                    ? MapColor.Brightness.HIGH
                                    : depth < 5 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOW;
                        } else {
                            int north = northY[x];
                            shade = north == Integer.MIN_VALUE || y == north
                                    ? MapColor.Brightness.NORMAL
                                    : y > north ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
                        }
                        // Forces full alpha, so a surveyed pixel never equals 0, the transparent
                        // value of an unsurveyed spot.
                        argb = 0xFF000000 | color.calculateARGBColor(shade);
                    }
                }
                northY[x] = y;

                int px = ox + x;
                int pz = oz + z;
                // Only a real colour that differs from the pixel marks the tile changed. Repeating
                // a survey of an unchanged chunk writes nothing.
                if (tile.image.getPixel(px, pz) != argb && argb != 0) {
                    tile.image.setPixel(px, pz, argb);
                    changed = true;
                }
            }
        }
        if (changed) {
            tile.dirty = true;
            tile.upload = true;
        }
    }

    private static int surfaceY(ClientLevel level, boolean ceiling, int x, int z, BlockPos.MutableBlockPos cursor) {
        // The shift and mask split a block coordinate into chunk and local parts, also for
        // negatives. For example, x -1 is chunk -1, local 15.
        if (!level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        if (!ceiling) {
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            // A height at or below the bottom of the world means an empty column.
            return y <= level.getMinY() ? Integer.MIN_VALUE : y;
        }
        // With a ceiling: walk down from the top of the column through the ceiling to the first air,
        // then on through the air to the floor beneath it.
        int y = Math.min(level.getMaxY(), level.getMinY() + level.dimensionType().logicalHeight()) - 2;
        cursor.set(x, y, z);
        while (y > level.getMinY() && !chunk.getBlockState(cursor).isAir()) {
            y--;
            cursor.setY(y);
        }
        while (y > level.getMinY() && chunk.getBlockState(cursor).isAir()) {
            y--;
            cursor.setY(y);
        }
        return y <= level.getMinY() ? Integer.MIN_VALUE : y;
    }

    // -- the tiles themselves --

    /** The tile for this position in the current world, loading it from disk if there is a file there already. */
    public Tile tile(int tx, int tz, boolean createIfMissing) {
        if (server == null) return null;
        long key = ChunkPos.pack(tx, tz);
        Tile tile = tiles.get(key);
        if (tile != null) {
            tile.used = System.nanoTime();
            return tile;
        }
        // Without create, only tiles that have a file are built.
        if (!createIfMissing && !onDisk.contains(key)) return null;
        tile = new Tile(tx, tz);
        Path file = dir(server, dimension).resolve(tx + "_" + tz + ".png");
        if (onDisk.contains(key)) {
            try (var in = Files.newInputStream(file)) {
                NativeImage read = NativeImage.read(in);
                // A file of the wrong size is dropped. The tile starts empty and the file is
                // overwritten the next time the tile is saved after a change.
                if (read.getWidth() == TILE && read.getHeight() == TILE) {
                    tile.image = read;
                } else {
                    read.close();
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable file is replaced by an empty tile.
                TempleNzClient.LOGGER.warn("Map tile {} could not be read, starting it again", file, e);
            }
        }
        if (tile.image == null) {
            tile.image = new NativeImage(TILE, TILE, true);
            // Fully transparent until surveyed.
            tile.image.fillRect(0, 0, TILE, TILE, 0);
        }
        // The texture, once built, needs these pixels.
        tile.upload = true;
        tile.used = System.nanoTime();
        tiles.put(key, tile);
        return tile;
    }

    /** The texture for a tile, built, registered and (re)uploaded as far as it changed. */
    public Identifier texture(Tile tile) {
        if (tile.image == null) return null;
        if (tile.texture == null) {
            // The serial only grows, so each texture built in a session gets its own id, even for
            // a tile that is evicted and loaded again.
            tile.id = Identifier.fromNamespaceAndPath("templenz", "map/tile_" + (textureSerial++));
            // The texture holds its own copy of the pixels, so later edits to the image reach it
            // only through the upload flag below.
            NativeImage copy = new NativeImage(TILE, TILE, true);
            copy.copyFrom(tile.image);
            tile.texture = new DynamicTexture(() -> "Temple map tile", copy);
            Minecraft.getInstance().getTextureManager().register(tile.id, tile.texture);
            tile.upload = false;
        } else if (tile.upload) {
            tile.texture.getPixels().copyFrom(tile.image);
            tile.texture.upload();
            tile.upload = false;
        }
        return tile.id;
    }

    /**
     * Every tile inside the bounds that should be drawn, at most {@code max} of them, nearest the centre first. Tiles already in
     * RAM are always returned; at most {@link #DISK_LOADS_PER_DRAW} tiles are read from disk per call.
     */
    public List<Tile> tilesIn(int minTx, int minTz, int maxTx, int maxTz, int max) {
        List<Tile> result = new ArrayList<>();
        if (server == null) return result;
        List<Long> keys = new ArrayList<>();
        // The product is worked out in long so a huge view cannot overflow int. For example,
        // bounds of 1000 by 1000 tiles give 1,000,000, far more than the known tiles, so the known
        // set is filtered instead.
        if ((long) (maxTx - minTx + 1) * (maxTz - minTz + 1) > onDisk.size() + tiles.size() + 64) {
            // The bounds are bigger than the survey, so walk what exists rather than a dead square.
            Set<Long> known = new HashSet<>(onDisk);
            known.addAll(tiles.keySet());
            for (long key : known) {
                int tx = ChunkPos.getX(key);
                int tz = ChunkPos.getZ(key);
                if (tx >= minTx && tx <= maxTx && tz >= minTz && tz <= maxTz) keys.add(key);
            }
        } else {
            for (int tz = minTz; tz <= maxTz; tz++)
                for (int tx = minTx; tx <= maxTx; tx++) {
                    long key = ChunkPos.pack(tx, tz);
                    if (tiles.containsKey(key) || onDisk.contains(key)) keys.add(key);
                }
        }
        // Centre out, so the middle of the view loads before the edges.
        double cx = (minTx + maxTx) / 2.0;
        double cz = (minTz + maxTz) / 2.0;
        keys.sort(Comparator.comparingDouble(key -> {
            double dx = ChunkPos.getX(key) - cx;
            double dz = ChunkPos.getZ(key) - cz;
            return dx * dx + dz * dz;
        }));
        int budget = DISK_LOADS_PER_DRAW;
        for (long key : keys) {
            if (result.size() >= max) break;
            if (!tiles.containsKey(key)) {
                // A tile not in RAM costs one disk load. Once the budget is spent such tiles are
                // skipped, not the loop, so tiles already in RAM further out are still returned.
                if (budget <= 0) continue;
                budget--;
            }
            Tile tile = tile(ChunkPos.getX(key), ChunkPos.getZ(key), false);
            if (tile != null) {
                tile.drawn = true;
                result.add(tile);
            }
        }
        return result;
    }

    /** Keeps the number of tiles held in memory at {@link #MAX_LOADED}, evicting the ones untouched longest. Run each client tick. */
    public void trim() {
        Iterator<Tile> it = tiles.values().iterator();
        while (tiles.size() > MAX_LOADED && it.hasNext()) {
            Tile tile = it.next();
            // If every remaining tile was drawn since the last trim, the loop ends with more than
            // MAX_LOADED tiles still held.
            if (tile.drawn) continue; // still on screen, only scrolling lets it go
            it.remove();
            unload(tile);
        }
        // The drawn mark lasts for one trim only. A tile stays protected only if tilesIn asked for
        // it again since the previous tick.
        for (Tile tile : tiles.values()) tile.drawn = false;
    }

    private void unload(Tile tile) {
        save(tile);
        if (tile.texture != null) {
            Minecraft.getInstance().getTextureManager().release(tile.id);
            tile.texture = null;
        }
        if (tile.image != null) {
            tile.image.close();
            tile.image = null;
        }
    }

    private void unloadAll() {
        for (Tile tile : tiles.values()) unload(tile);
        tiles.clear();
    }

    // -- saving --

    private void save(Tile tile) {
        if (!tile.dirty || tile.image == null || server == null) return;
        Path file = dir(server, dimension).resolve(tile.tx + "_" + tile.tz + ".png");
        try {
            Files.createDirectories(file.getParent());
            tile.image.writeToFile(file);
            tile.dirty = false;
            // Recording the file lets an evicted tile load again later.
            onDisk.add(ChunkPos.pack(tile.tx, tile.tz));
        } catch (IOException e) {
            TempleNzClient.LOGGER.warn("Could not save map tile {}", file, e);
        }
    }

    private void saveTiles() {
        for (Tile tile : tiles.values()) save(tile);
    }

    /** Writes every changed tile and trail held in memory. */
    public void flush() {
        // Stamped even with no server, so the 60 second timer restarts.
        lastSave = System.currentTimeMillis();
        if (server == null) return;
        saveTiles();
        for (String dim : trailDirty) saveTrail(dim);
        trailDirty.clear();
    }

    // -- the trail --

    /** Recent footsteps in the named dimension, oldest first. {@link #BREAK} entries split the line. */
    public List<int[]> trail(String dimension) {
        return trails.computeIfAbsent(dimension, this::loadTrail);
    }

    private List<int[]> loadTrail(String dimension) {
        List<int[]> points = new ArrayList<>();
        if (server == null) return points;
        Path file = dir(server, dimension).resolve("trail.bin");
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                // The first int is the point count. If reading fails, the points read so far are
                // kept.
                int count = in.readInt();
                for (int i = 0; i < count; i++) points.add(new int[] {in.readInt(), in.readInt()});
            } catch (IOException e) {
                TempleNzClient.LOGGER.warn("Could not read {}", file, e);
            }
        }
        if (!points.isEmpty()) points.add(new int[] {BREAK, BREAK}); // we were away in between, leave a gap
        return points;
    }

    private void saveTrail(String dimension) {
        List<int[]> points = trails.get(dimension);
        if (points == null || server == null) return;
        Path file = dir(server, dimension).resolve("trail.bin");
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(file)))) {
                out.writeInt(points.size());
                for (int[] p : points) {
                    out.writeInt(p[0]);
                    out.writeInt(p[1]);
                }
            }
        } catch (IOException e) {
            TempleNzClient.LOGGER.warn("Could not save {}", file, e);
        }
    }

    public void clearTrail() {
        if (dimension != null) {
            trail(dimension).clear();
            // Marking it dirty makes the next flush overwrite the file with the empty list.
            trailDirty.add(dimension);
        }
    }

    public void leave() {
        flush();
        unloadAll();
        trails.clear();
        chunkQueue.clear();
        server = null;
        dimension = null;
        // With the dimension null, the next sync rescans the disk before any tile is looked up.
        onDisk.clear();
    }

    public int queued() {
        return chunkQueue.size();
    }
}
