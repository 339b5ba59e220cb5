/*
 * Records a death on the first client tick the player is dead after having been alive, appends it
 * to one list shared by every server, saves that list as JSON and notifies listeners. register
 * must run first: it loads the file once and hooks the end-of-tick handler. The readers pick
 * entries out by the current server id, and they share the class lock with the append in tick.
 */
package nz.telnevio.client.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where and when your character died, kept per server and saved to the config
 * directory.
 *
 * <p>A death is detected on the tick the player turns dead after being alive.
 */
public final class DeathLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/deaths");
    /**
     * The cap covers all servers together; once it is passed, the oldest entries go first.
     */
    private static final int KEEP = 50;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One death: position, dimension, server, time and how many inventory slots were filled. */
    public record Death(double x, double y, double z, String dimension, String server,
        long timeMillis, int itemCount) {}

    /**
     * Kept oldest first, in the order deaths were recorded.
     */
    private static final List<Death> deaths = new ArrayList<>();
    private static final List<Consumer<Death>> listeners = new ArrayList<>();
    /**
     * The dead state from the previous tick; a death counts only on a change from false to true.
     */
    private static boolean wasDead;
    /**
     * Set before reading, so a failed read is not retried on a later register call.
     */
    private static boolean loaded;

    private DeathLog() {}

    public static void register() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(DeathLog::tick);
    }

    /** Fired for every death, from the tick that records it. */
    public static void onDeath(Consumer<Death> listener) {
        listeners.add(listener);
    }

    public static synchronized List<Death> all() {
        // An unmodifiable copy, so callers cannot change the log; load drops null entries, which
        // List.copyOf would reject.
        return List.copyOf(deaths);
    }

    /** The deaths that happened on the server currently being played, oldest first. */
    public static synchronized List<Death> here() {
        String server = serverId();
        List<Death> out = new ArrayList<>();
        for (Death death : deaths)
            if (death.server().equals(server))
                out.add(death);
        return out;
    }

    /** The latest death on the current server, or null. */
    public static synchronized Death latestHere() {
        String server = serverId();
        // Scanning from the end makes the first match the newest.
        for (int i = deaths.size() - 1; i >= 0; i--)
            if (deaths.get(i).server().equals(server)) return deaths.get(i);
        return null;
    }

    /** Removes one death from the log. */
    public static synchronized void forget(Death death) {
        // Record equality matches any entry with the same field values; the file is rewritten only
        // when an entry was actually removed.
        if (deaths.remove(death)) save();
    }

    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            // Resetting here means a player who is still dead on the first tick after rejoining is
            // recorded as a new death.
            wasDead = false;
            return;
        }
        boolean dead = client.player.isDeadOrDying() || client.player.getHealth() <= 0;
        if (dead && !wasDead) {
            // Counts filled slots, not items: a stack of 64 in one slot counts as 1.
            int items = 0;
            for (int i = 0; i < client.player.getInventory().getContainerSize(); i++)
                if (!client.player.getInventory().getItem(i).isEmpty()) items++;
            Death death = new Death(client.player.getX(), client.player.getY(),
                client.player.getZ(), client.level.dimension().identifier().toString(),
                serverId(), System.currentTimeMillis(), items);
            // The same monitor as the synchronized readers, so they never see the list between the
            // append and the trim.
            synchronized (DeathLog.class) {
                deaths.add(death);
                while (deaths.size() > KEEP)
                    deaths.remove(0);
                // save takes no lock of its own; both of its callers hold the class lock.
                save();
            }
            // Listeners run outside the lock; one that throws is logged and the rest still run.
            for (Consumer<Death> listener : listeners)
                try {
                    listener.accept(death);
                } catch (RuntimeException error) {
                    LOGGER.warn("Death listener failed", error);
                }
        }
        wasDead = dead;
    }

    public static String serverId() {
        Minecraft client = Minecraft.getInstance();
        // Singleplayer worlds are told apart by level name, servers by address; with neither,
        // "unknown" is used.
        if (client.getSingleplayerServer() != null)
            return "singleplayer:" + client.getSingleplayerServer().getWorldData().getLevelName();
        return client.getCurrentServer() == null ? "unknown" : client.getCurrentServer().ip;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("templenz").resolve("deaths.json");
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (Files.exists(file())) {
                List<Death> stored = GSON.fromJson(
                    Files.readString(file(), StandardCharsets.UTF_8),
                    new TypeToken<List<Death>>() {}.getType());
                if (stored != null) {
                    // A damaged or hand-edited file can hold nulls or entries missing
                    // fields that the lookups read directly; drop those.
                    stored.removeIf(death -> death == null || death.server() == null || death.dimension() == null);
                    deaths.addAll(stored);
                }
            }
        } catch (Exception error) {
            // On any failure the log starts empty, and the next save overwrites the file.
            LOGGER.warn("Could not read the death log; starting a new one", error);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(deaths), StandardCharsets.UTF_8);
        } catch (Exception error) {
            LOGGER.warn("Could not save the death log", error);
        }
    }
}
