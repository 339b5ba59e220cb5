// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The local player's state for screen effects, as extracted for one frame. */
public class PlayerRenderState {
    /** The item whose activation animation is playing, or null when none is. */
    public @Nullable ItemActivation itemActivation;

    public static class ItemActivation {
        public final ItemStack item;

        public ItemActivation(ItemStack item) {
            this.item = item;
        }
    }
}
