package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A key or mouse button code, -1 when unbound. Mouse buttons are stored above the keyboard range
 * (see the client's KeyNames).
 */
public final class KeybindSetting extends Setting<Integer> {

    public KeybindSetting(String name, int defaultKey) {
        super(name, defaultKey);
    }

    public boolean isBound() { return value >= 0; }

    // Every negative code means unbound.
    @Override protected Integer validate(Integer value) { return value < 0 ? -1 : value; }

    @Override public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override public void fromJson(JsonElement json) {
        // Only a JSON number is accepted; anything else leaves the bind unchanged.
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) return;
        set(json.getAsInt());
    }
}
