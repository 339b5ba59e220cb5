// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.server.network;

/** The network thread pool to ping or connect with. */
public record EventLoopGroupHolder(boolean nativeTransport) {
    public static EventLoopGroupHolder remote(boolean nativeTransport) {
        return new EventLoopGroupHolder(nativeTransport);
    }
}
