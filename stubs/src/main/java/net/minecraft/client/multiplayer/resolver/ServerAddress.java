// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer.resolver;

/** A host and port, parsed from "host[:port]". */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        String s = text.trim();
        int colon = s.lastIndexOf(':');
        if (colon > 0 && s.indexOf(':') == colon) {
            try {
                return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // Not a port: the whole text is the host.
            }
        }
        return new ServerAddress(s, 25565);
    }
}
