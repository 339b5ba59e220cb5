package nz.telnevio.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * One user-supplied image file, loaded into a {@link DynamicTexture} on demand.
 *
 * <p>{@link #ready()} checks the file at most every half second and decodes it again only
 * when the path or its modification time changed; each reload registers a new texture under
 * the same identifier.</p>
 */
public final class UserTexture {

    private final String key;
    /** Where the image currently lives. */
    private final Supplier<Path> source;
    private final Identifier id;

    private Path loadedPath;
    private long loadedMtime;
    private long lastCheck;
    private boolean loaded;
    /** The last load attempt failed; it is retried only once the path or mtime changes. */
    private boolean broken;
    private int width, height;

    public UserTexture(String key, Supplier<Path> source) {
        this.key = key;
        this.source = source;
        // Keys must differ, since textures sharing an identifier replace each other.
        this.id = Identifier.fromNamespaceAndPath("templenz", "user/" + key);
    }

    /** The registered identifier — meaningful once {@link #ready()} has said so. */
    public Identifier id() {
        return id;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Loads (or reloads) the current file when its path or mtime changed since the last
     * load, and reports whether there is an image to draw. Checks the file system at most
     * every half second.
     */
    public boolean ready() {
        Path path;
        try {
            path = source.get();
        } catch (RuntimeException e) {
            path = null;
        }
        if (path == null) return false;

        long now = System.currentTimeMillis();
        boolean same = path.equals(loadedPath);
        // A changed path always skips the half-second throttle.
        if (same && now - lastCheck < 500L) return loaded;
        lastCheck = now;

        long mtime = 0L;
        try {
            if (Files.isRegularFile(path)) mtime = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            // Returns the existing result for the same path without changing any state.
            return loaded && same; // a failed stat keeps what's already loaded
        }
        // A missing file or one that is not a regular file leaves mtime 0. The texture is marked
        // unloaded, while broken keeps its value.
        if (mtime == 0L) {
            loaded = false;
            loadedPath = path;
            loadedMtime = 0L;
            return false;
        }
        if (same && mtime == loadedMtime) return loaded;

        // These are recorded before decoding, so a failed decode isn't retried until the path or
        // mtime changes.
        loadedMtime = mtime;
        loadedPath = path;
        try {
            NativeImage image = read(path);
            width = image.getWidth();
            height = image.getHeight();
            // Registering again under the same identifier replaces the previous texture.
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "temple-" + key, image));
            loaded = true;
            broken = false;
        } catch (Exception e) {
            loaded = false;
            broken = true;
        }
        return loaded;
    }

    public boolean broken() {
        return broken;
    }

    /**
     * Decodes an image file into a {@link NativeImage}. Files that don't start with the PNG
     * signature are first re-encoded to PNG through ImageIO.
     */
    private static NativeImage read(Path path) throws Exception {
        byte[] bytes = Files.readAllBytes(path);
        // Only the first four signature bytes are checked, and only for files longer than 8 bytes.
        boolean png = bytes.length > 8
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!png) {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no reader recognizes the data.
            if (decoded == null) throw new IllegalArgumentException("Unsupported image: " + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(decoded, "png", out);
            bytes = out.toByteArray();
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            return NativeImage.read(in);
        }
    }
}
