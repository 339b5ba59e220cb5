// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.player;

/** The movement keys as the keyboard holds them. */
public class KeyboardInput extends ClientInput {
    /** Reads the keys for this tick; the stand-in's keys are set by hand. */
    public void tick() {
    }
}
