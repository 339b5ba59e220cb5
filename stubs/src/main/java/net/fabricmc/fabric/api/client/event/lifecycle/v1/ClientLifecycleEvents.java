// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(ls -> client -> ls.forEach(l -> l.onClientStarted(client)));
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> client -> ls.forEach(l -> l.onClientStopping(client)));

    private ClientLifecycleEvents() { }

    @FunctionalInterface
    public interface ClientStarted { void onClientStarted(Minecraft client); }

    @FunctionalInterface
    public interface ClientStopping { void onClientStopping(Minecraft client); }
}
