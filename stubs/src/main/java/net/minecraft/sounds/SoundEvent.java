// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound. */
public record SoundEvent(Identifier location) {
    /** A sound whose reach grows with its volume. */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
