// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The selected hotbar slot. */
public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
}
