// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** The saves folder: one folder a world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() { return baseDir; }

    public LevelCandidates findLevelCandidates() throws IOException {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> dirs = Files.list(baseDir)) {
            return new LevelCandidates(dirs.filter(Files::isDirectory).toList());
        }
    }

    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        return CompletableFuture.supplyAsync(() -> {
            List<LevelSummary> out = new ArrayList<>();
            for (Path dir : candidates.dirs()) {
                try {
                    out.add(new LevelSummary(dir, Files.getLastModifiedTime(dir).toMillis()));
                } catch (IOException ignored) {
                    // A folder that vanished or cannot be read is left out.
                }
            }
            return out;
        });
    }

    public LevelStorageAccess createAccess(String id) throws IOException {
        return new LevelStorageAccess(baseDir.resolve(id));
    }

    /** Opens a world that must exist. */
    public LevelStorageAccess validateAndCreateAccess(String id) throws IOException {
        Path dir = baseDir.resolve(id);
        if (!Files.isDirectory(dir)) throw new IOException("No world " + id);
        return new LevelStorageAccess(dir);
    }

    /** The world folders found. */
    public record LevelCandidates(List<Path> dirs) { }

    /** An open world folder. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path dir;

        LevelStorageAccess(Path dir) {
            this.dir = dir;
        }

        /** Deletes the world's folder and everything in it. */
        public void deleteLevel() throws IOException {
            if (!Files.exists(dir)) return;
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        public void safeClose() { close(); }

        @Override
        public void close() { }
    }
}
