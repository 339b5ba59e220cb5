// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** The saved servers, kept as name/ip pairs in servers.json in the game folder; hidden entries are not saved. */
public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = FabricLoader.getInstance().getGameDir().resolve("servers.json");
    }

    public void load() {
        servers.clear();
        hidden.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            for (var e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                servers.add(new ServerData(o.get("name").getAsString(), o.get("ip").getAsString(), ServerData.Type.OTHER));
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file gives an empty list, as a missing one does.
        }
    }

    public void save() {
        JsonArray all = new JsonArray();
        for (ServerData s : servers) {
            JsonObject o = new JsonObject();
            o.addProperty("name", s.name);
            o.addProperty("ip", s.ip);
            all.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(all));
        } catch (IOException ignored) {
            // Nothing else to do: the list stays in memory.
        }
    }

    public int size() { return servers.size(); }
    public ServerData get(int i) { return servers.get(i); }

    /** The entry with {@code ip}, shown or hidden, or null. */
    public ServerData get(String ip) {
        for (ServerData s : servers) if (s.ip.equals(ip)) return s;
        for (ServerData s : hidden) if (s.ip.equals(ip)) return s;
        return null;
    }

    /** Moves the hidden entry with {@code ip} into the list and returns it, or null when there is none. */
    public ServerData unhide(String ip) {
        for (ServerData s : hidden) {
            if (s.ip.equals(ip)) {
                hidden.remove(s);
                servers.add(s);
                return s;
            }
        }
        return null;
    }

    public void add(ServerData server, boolean hiddenEntry) {
        (hiddenEntry ? hidden : servers).add(server);
    }

    public void remove(ServerData server) {
        servers.remove(server);
        hidden.remove(server);
    }
}
