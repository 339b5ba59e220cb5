// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> (handler, sender, client) -> ls.forEach(l -> l.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, client) -> ls.forEach(l -> l.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() { }

    /** Sends packets on the joined connection; the project calls nothing on it. */
    public interface PacketSender { }

    @FunctionalInterface
    public interface Join { void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client); }

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
