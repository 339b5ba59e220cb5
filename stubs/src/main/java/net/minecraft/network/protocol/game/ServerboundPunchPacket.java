// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The main-hand swing, sent without playing it. */
public final class ServerboundPunchPacket implements Packet<Object> {
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket();

    private ServerboundPunchPacket() { }
}
