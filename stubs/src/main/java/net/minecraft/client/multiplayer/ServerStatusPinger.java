// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Asks servers for their status. The stand-in reaches no network: a ping is only recorded, in
 * {@link #pending}, and the entry stays as it was.
 */
public class ServerStatusPinger {
    public final List<ServerData> pending = new ArrayList<>();

    public void pingServer(ServerData server, Runnable onChange, Runnable onPong, EventLoopGroupHolder group)
            throws UnknownHostException {
        synchronized (pending) {
            pending.add(server);
        }
    }

    public void tick() {
    }

    public void removeAll() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
