// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The local player's movement keys, and the way they move it; the host sets them. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = new Vec2(0, 0);
}
