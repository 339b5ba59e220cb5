// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.status;

/** A server's status answer. */
public final class ServerStatus {
    private ServerStatus() { }

    /** How many players are on and allowed. */
    public record Players(int max, int online) { }
}
