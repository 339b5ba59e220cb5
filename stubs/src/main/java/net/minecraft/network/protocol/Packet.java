// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.protocol;

/** A network message, handled by a listener of type T. */
public interface Packet<T> {
}
