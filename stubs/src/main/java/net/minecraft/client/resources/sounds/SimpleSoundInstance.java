// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** One playing of a sound event at a pitch and volume. */
public record SimpleSoundInstance(SoundEvent event, float pitch, float volume) {
    /** A sound for the menus, heard at full volume wherever the listener is. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, pitch, volume);
    }
}
