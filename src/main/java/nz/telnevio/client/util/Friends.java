package nz.telnevio.client.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.config.AtomicFiles;
import nz.telnevio.social.FriendManager;

/** The Fabric-side friend roster: {@link FriendManager} plus {@code friends.json}, loaded on attach and
 *  rewritten on every change, and a static lookup callers can use without threading a reference around. */
public final class Friends {

    private static final Gson GSON = new Gson();
    private static FriendManager manager;
    private static volatile int tint = 0xFF4DA3FF; // default friend blue

    private Friends() {}

    /** Loads the persisted friends and starts auto-saving every change. */
    public static void attach(FriendManager m) {
        manager = m;
        Path file = file();
        if (Files.exists(file)) {
            try {
                List<String> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<List<String>>() {}.getType());
                if (loaded != null) m.load(loaded);
            } catch (IOException | RuntimeException bad) {
                TempleNzClient.LOGGER.warn("Could not read {}", file, bad); // keep the in-memory roster
            }
        }
        m.setOnChange(Friends::save);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("templenz").resolve("friends.json");
    }

    private static void save() {
        Path file = file();
        try {
            AtomicFiles.writeString(file, GSON.toJson(new ArrayList<>(manager.all())));
        } catch (IOException io) {
            TempleNzClient.LOGGER.warn("Could not write {}", file, io);
        }
    }

    /** The active roster. */
    public static FriendManager manager() {
        return manager;
    }

    /** Whether the entity is a player on the roster. */
    public static boolean isFriend(Entity entity) {
        return manager != null && entity instanceof Player p && manager.isFriend(p.getGameProfile().name());
    }

    /** The ARGB to tint a friend with, or 0 for "use the default colouring". */
    public static int tintFor(Entity entity) {
        return tint != 0 && isFriend(entity) ? tint : 0;
    }

    /** Sets the render tint — 0 un-tints. */
    public static void setTint(int argb) {
        tint = argb;
    }
}
