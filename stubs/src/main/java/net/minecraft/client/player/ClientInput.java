// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The local player's movement keys; the host sets them. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
