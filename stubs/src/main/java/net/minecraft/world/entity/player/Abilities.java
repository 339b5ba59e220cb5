// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity.player;

/** What a player may do: fly, and build instantly. */
public class Abilities {
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
