// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft;

public final class SharedConstants {
    /** The game version the stand-in plays. */
    private static final Version CURRENT = new Version("26.3", 1);

    private SharedConstants() { }

    public static Version getCurrentVersion() { return CURRENT; }

    public record Version(String name, int protocolVersion) { }
}
