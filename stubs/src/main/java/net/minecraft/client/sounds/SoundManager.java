// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.sounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Records the sounds played; the stand-in has no audio output. */
public class SoundManager {
    public final List<SimpleSoundInstance> played = new ArrayList<>();

    private final Map<String, JsonObject> soundsByNamespace = new HashMap<>();

    /** The sound of that name when its namespace's assets/NS/sounds.json lists it, else null. */
    public SoundEvent getSoundEvent(Identifier name) {
        JsonObject sounds = soundsByNamespace.computeIfAbsent(name.getNamespace(), namespace -> {
            try (InputStream in = SoundManager.class.getClassLoader()
                    .getResourceAsStream("assets/" + namespace + "/sounds.json")) {
                return in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        });
        return sounds.has(name.getPath()) ? SoundEvent.createVariableRangeEvent(name) : null;
    }

    /** Starts a sound the resources list (the host's own minecraft sounds always); others don't start. */
    public PlayResult play(SimpleSoundInstance sound) {
        Identifier id = sound.event().location();
        if (!id.getNamespace().equals("minecraft") && getSoundEvent(id) == null) return PlayResult.NOT_STARTED;
        played.add(sound);
        return PlayResult.STARTED;
    }

    public boolean isActive(SimpleSoundInstance sound) {
        return played.contains(sound);
    }

    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }
}
