// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(ls -> (level, chunk) -> ls.forEach(l -> l.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(ls -> (level, chunk) -> ls.forEach(l -> l.onChunkUnload(level, chunk)));

    private ClientChunkEvents() { }

    @FunctionalInterface
    public interface Load { void onChunkLoad(ClientLevel level, LevelChunk chunk); }

    @FunctionalInterface
    public interface Unload { void onChunkUnload(ClientLevel level, LevelChunk chunk); }
}
