package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An on/off toggle. {@code trySet} accepts {@code true|on|yes|1} / {@code false|off|no|0}, and
 * {@code toggle} or an empty input flips it.
 *
 * <p>A setting can declare an {@link #enableWarning} string to be shown when it is turned on.
 */
public final class BoolSetting extends Setting<Boolean> {
    private String enableWarning;

    public BoolSetting(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    /** Declares a warning shown when this is toggled on. */
    public BoolSetting enableWarning(String warning) {
        this.enableWarning = warning;
        return this;
    }

    /** The enable warning, or {@code null} if the setting doesn't warn on enable. */
    public String enableWarning() { return enableWarning; }

    /**
     * Goes through set() like every other write.
     */
    public void toggle() { set(!get()); }

    @Override protected Boolean validate(Boolean value) { return value; }

    @Override public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override public void fromJson(JsonElement json) {
        // Only a JSON boolean is accepted. The string "true" or the number 1 leaves the value
        // unchanged.
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean()) return;
        set(json.getAsBoolean());
    }

    // ── Compact codec: 1 byte ──
    @Override public void writeCompact(DataOutput out) throws IOException { out.writeByte(value ? 1 : 0); }
    /**
     * Any non-zero byte reads as true; only 0 means off.
     */
    @Override public void readCompact(DataInput in) throws IOException { set(in.readUnsignedByte() != 0); }

    // ── Console: true|on|yes|1 · false|off|no|0 · (empty)/toggle to flip ──
    @Override public boolean trySet(String input) {
        // Input is trimmed and lower-cased first, so " ON " matches "on".
        switch (input.trim().toLowerCase()) {
            case "true", "on", "yes", "1" -> set(true);
            case "false", "off", "no", "0" -> set(false);
            // Empty input flips the value instead of failing.
            case "toggle", "" -> toggle();
            default -> {
                // Unrecognised text leaves the value unchanged and reports failure.
                return false;
            }
        }
        return true;
    }
}
