// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.inventory;

/** A kind of click in a container screen. */
public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, THROW }
