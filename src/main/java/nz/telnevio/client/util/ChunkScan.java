package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Incremental world scan: spreads the work across ticks and keeps each chunk's
 * results until the chunk leaves range or unloads.
 *
 * <p>Each tick scans at most a few chunks, taken in order of distance from the
 * player's chunk, so the nearest results appear first and the far ring fills in
 * behind them.
 */
public final class ChunkScan<T> {

    /** Fills the caller's output with that chunk's results. */
    @FunctionalInterface
    public interface Scanner<T> {
        void scan(ClientLevel level, LevelChunk chunk, List<T> out);
    }

    /**
     * Keyed by ChunkPos.pack(x, z). A scanned chunk with no results is still stored as an empty
     * list, so it counts as scanned.
     */
    private final Map<Long, List<T>> chunks = new HashMap<>();
    private ClientLevel level;
    /**
     * -1 matches no real radius, so the first tick always builds the offset table.
     */
    private int radius = -1;
    private int[][] order = new int[0][];
    private int cursor;
    /**
     * Callers should only test this for inequality; it wraps on overflow.
     */
    private int version;

    /** Scratch for {@link #nearest}; reused so repeated calls do not allocate. */
    private double[] distances = new double[0];
    private int[] buckets = new int[0];

    /**
     * Advances the scan. Re-centres on the player; chunks that left the radius or
     * unloaded are dropped.
     */
    public void tick(int dwellRadius, int chunksPerTick, Scanner<T> scanner) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            clear();
            return;
        }
        if (level != client.level) {
            clear();
            level = client.level;
        }
        if (dwellRadius != radius) {
            radius = dwellRadius;
            order = offsets(dwellRadius);
            // Restart from the player's own chunk whenever the table changes.
            cursor = 0;
        }

        ChunkPos centre = client.player.chunkPosition();
        // Per-axis (square) distance, matching the square that offsets() covers. Chunks the level
        // no longer holds are dropped even inside the radius.
        if (chunks.keySet().removeIf(packed -> Math.abs(ChunkPos.getX(packed) - centre.x()) > radius
            || Math.abs(ChunkPos.getZ(packed) - centre.z()) > radius
            || !client.level.hasChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed)))) {
            // Dropped chunks change what the caller may show.
            version++;
        }
        // Capped at the table size so one tick never scans an offset twice. For example, radius 2
        // gives 25 offsets, so asking for 40 scans 25.
        int budget = Math.min(chunksPerTick, order.length);
        for (int n = 0; n < budget; n++) {
            // The cursor is not reset when the player moves, so the walk continues against the new
            // centre. floorMod keeps the index in range even after the cursor overflows.
            int[] offset = order[Math.floorMod(cursor++, order.length)];
            int x = centre.x() + offset[0];
            int z = centre.z() + offset[1];
            if (!client.level.hasChunk(x, z))
                continue;
            // Each chunk gets a fresh list because the stored list is handed out by results() and
            // byChunk().
            List<T> found = new ArrayList<>();
            scanner.scan(client.level, client.level.getChunk(x, z), found);
            // A newly seen chunk with no results is stored but does not bump the version.
            List<T> before = chunks.put(ChunkPos.pack(x, z), found);
            // Publish only when the stored results actually changed.
            if (before == null ? !found.isEmpty() : !found.equals(before))
                version++;
        }
    }

    /**
     * Bumps whenever the scanned results change: a chunk's content differs from what
     * was stored, chunks are dropped, or the scan is cleared. A rescan with identical
     * content counts as no change, so a caller may skip re-publishing while the value
     * holds still.
     */
    public int version() {
        return version;
    }

    /**
     * Collects into {@code out} the results whose {@code metric} is at most
     * {@code maxDistance}, and trims them to {@code keep} entries.
     *
     * <p>Trimming groups entries into rings by the floor of the square root of their
     * metric: nearer rings are kept whole, and the boundary ring keeps its first
     * members in scan order. The caller's own list carries the result out.
     */
    public void nearest(ToDoubleFunction<T> metric, double maxDistance, int keep, List<T> out) {
        // distances[k] always belongs to out.get(k) for the first found entries.
        out.clear();
        int found = 0;
        for (List<T> column : chunks.values()) {
            for (int k = 0, size = column.size(); k < size; k++) {
                T entity = column.get(k);
                double distance = metric.applyAsDouble(entity);
                if (distance > maxDistance)
                    continue;
                if (found == distances.length)
                    distances = Arrays.copyOf(distances, Math.max(256, found * 2));
                distances[found++] = distance;
                out.add(entity);
            }
        }
        if (found <= keep)
            return; // Everything fits; nothing to trim.

        // The metric is read as a squared distance. Kept entries fall into rings
        // 0..floor(sqrt(maxDistance)); for example, 100 gives 12 slots for rings 0-10. A negative
        // metric yields NaN, which casts to ring 0.
        int ringCount = (int) Math.sqrt(maxDistance) + 2;
        if (buckets.length < ringCount)
            buckets = new int[ringCount];
        else
            Arrays.fill(buckets, 0, ringCount, 0);
        for (int k = 0; k < found; k++)
            buckets[(int) Math.sqrt(distances[k])]++;
        // Find the ring the keep-th entry lies in, and how many entries come before it.
        int ring = 0;
        int covered = 0;
        // This ends before running past the rings, because found > keep.
        while (covered + buckets[ring] <= keep)
            covered += buckets[ring++];
        // How many members of the boundary ring still fit.
        int deeper = keep - covered;
        int kept = 0;
        // Compacts in place. kept never passes k, so no entry is overwritten before it is read,
        // and order is kept.
        for (int k = 0; k < found; k++) {
            int entryRing = (int) Math.sqrt(distances[k]);
            // Nearer rings survive whole; the boundary ring keeps only its first members.
            if (entryRing < ring || (entryRing == ring && deeper-- > 0))
                out.set(kept++, out.get(k));
        }
        // Leaves exactly keep entries: the whole rings below the boundary plus deeper from the
        // boundary ring.
        out.subList(kept, found).clear();
    }

    /** The scanned results, for modules that filter instead of ranking. */
    public Collection<List<T>> results() {
        // A live view, not a copy; later ticks change what it shows.
        return chunks.values();
    }

    /**
     * The scanned results keyed by packed chunk position, so callers can react to
     * changes per chunk rather than rebuilding everything.
     */
    public Map<Long, List<T>> byChunk() {
        return chunks;
    }

    public void clear() {
        chunks.clear();
        level = null;
        // The radius and offset table are kept, so the next tick reuses them.
        cursor = 0;
        // Anything the caller was showing has changed state.
        version++;
    }

    /**
     * Chunk offsets inside a square radius, nearest first - so the scan begins at
     * the player and the far ring fills in afterwards.
     */
    private static int[][] offsets(int radius) {
        List<int[]> out = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                out.add(new int[] { dx, dz });
        // Sorted by squared distance. List.sort is stable, so ties keep their generation order. At
        // radius 1: the centre first, then the four edge neighbours, then the corners.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return out.toArray(new int[0][]);
    }
}
