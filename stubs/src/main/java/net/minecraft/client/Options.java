// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** The game's settings, held in memory. */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(net.minecraft.resources.Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(net.minecraft.resources.Identifier.withDefaultNamespace("gameplay"));

    public final KeyMapping keyUp = key("key.forward", 26, MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", 4, MOVEMENT);
    public final KeyMapping keyDown = key("key.back", 22, MOVEMENT);
    public final KeyMapping keyRight = key("key.right", 7, MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", 44, MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", 225, MOVEMENT);
    public final KeyMapping keySprint = key("key.sprint", 224, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, GAMEPLAY);
    public boolean smoothCamera;
    public boolean skipMultiplayerWarning;
    public CameraType cameraType = CameraType.FIRST_PERSON;
    public int renderDistance = 12;
    public boolean nativeTransport = true;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final Value<Integer> fov = new Value<>(70);
    private final Value<Double> chatWidth = new Value<>(1.0);
    private final Value<Double> chatScale = new Value<>(1.0);

    private static KeyMapping key(String name, int code, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, code, category);
    }

    public CameraType getCameraType() { return cameraType; }

    /**
     * Returns the plain field; the game's client also lowers this to the server's view distance
     * when the server sends one.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }

    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }

    public void setSoundSourceVolume(SoundSource source, float volume) { volumes.put(source, volume); }

    public boolean useNativeTransport() { return nativeTransport; }

    public Value<Integer> fov() { return fov; }

    public Value<Double> chatWidth() { return chatWidth; }

    public Value<Double> chatScale() { return chatScale; }

    /** One setting's value. */
    public static final class Value<T> {
        private T value;

        public Value(T value) { this.value = value; }

        public T get() { return value; }

        /**
         * Stores any value, with no range check or change callback, unlike the game's option
         * instances, which validate the value and notify listeners.
         */
        public void set(T value) { this.value = value; }
    }
}
