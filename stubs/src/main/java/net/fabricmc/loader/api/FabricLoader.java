// Stand-in for the host (Fabric): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The loader: the game directory (default ./run, or the system property fabric.gameDir, or set by the host),
 * development mode (system property fabric.development, or set by the host) and the one mod that
 * fabric.mod.json on the classpath describes.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run"));
    private boolean development = Boolean.getBoolean("fabric.development");
    private ModContainer mod;

    private FabricLoader() { }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() { return gameDir; }

    public void setGameDir(Path dir) { this.gameDir = dir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public boolean isDevelopmentEnvironment() { return development; }

    public void setDevelopmentEnvironment(boolean development) { this.development = development; }

    public Optional<ModContainer> getModContainer(String id) {
        ModContainer m = mod();
        return m != null && m.getMetadata().getId().equals(id) ? Optional.of(m) : Optional.empty();
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    private synchronized ModContainer mod() {
        if (mod == null) {
            try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
                if (in == null) return null;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String id = json.get("id").getAsString();
                mod = new ModContainer(new ModContainer.Metadata(id,
                        json.has("name") ? json.get("name").getAsString() : id,
                        new ModContainer.Version(json.get("version").getAsString())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mod;
    }
}
