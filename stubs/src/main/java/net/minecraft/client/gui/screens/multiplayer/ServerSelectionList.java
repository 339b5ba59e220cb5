// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.multiplayer.ServerData;

/** The server list's rows. */
public class ServerSelectionList {
    public static class OnlineServerEntry {
        private final ServerData serverData;

        public OnlineServerEntry(ServerData serverData) {
            this.serverData = serverData;
        }

        public ServerData getServerData() {
            return serverData;
        }
    }
}
