// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.server.network;

/** The server's side of a player's connection; only a mixin target here. */
public class ServerGamePacketListenerImpl {
}
