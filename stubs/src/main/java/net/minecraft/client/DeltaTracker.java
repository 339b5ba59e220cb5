// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

/** The fraction of a tick passed since the last one; the host sets it each frame. */
public class DeltaTracker {
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsWhilePaused) { return partialTick; }
}
