// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

/** A server list entry, with what its last ping said. */
public class ServerData {
    public enum Type { LAN, REALM, OTHER }

    public enum State { INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL }

    public String name;
    public String ip;
    public Component motd = Component.literal("");
    public Component status = Component.literal("");
    public Component version = Component.literal("");
    public ServerStatus.Players players;
    public long ping;
    public int protocol;
    private final Type type;
    private State state = State.INITIAL;
    private byte[] iconBytes;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() { return type; }
    public State state() { return state; }
    public void setState(State state) { this.state = state; }
    public byte[] getIconBytes() { return iconBytes; }
    public void setIconBytes(byte[] iconBytes) { this.iconBytes = iconBytes; }

    public void copyNameIconFrom(ServerData other) {
        this.ip = other.ip;
        this.name = other.name;
        this.iconBytes = other.iconBytes;
    }

    public void copyFrom(ServerData other) {
        copyNameIconFrom(other);
    }
}
