package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The fluent methods cast this to whatever subtype the caller names. The cast is unchecked, so
 * naming the wrong subtype fails only where the result is assigned.
 */
@SuppressWarnings("unchecked")
public abstract class Setting<T> {

    private final String name;

    private final T defaultValue;
    private final List<Runnable> listeners = new ArrayList<>();
    private String key;
    private String description = "";
    private BooleanSupplier visibility = () -> true;
    private boolean internal;
    protected T value;

    protected Setting(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    /**
     * Name as shown in UI
     */
    public String name() {
        return name;
    }

    /**
     * key to persist
     */
    public String key() {
        // Falls back to the display name until keyAs supplies a key. Passing null to keyAs
        // restores that fallback.
        return key != null ? key : name;
    }

    public void keyAs(String key) {
        this.key = key;
    }

    /**
     * Current value
     */
    public T get() {
        return value;
    }

    /**
     * the description shown in tooltip
     */
    public String description() {
        return description;
    }

    public <S extends Setting<T>> S describe(String text) {
        this.description = text;
        return (S) this;
    }

    public <S extends Setting<T>> S visibleWhen(BooleanSupplier v) {
        this.visibility = v;
        return (S) this;
    }

    /**
     * An internal setting: never shown in any settings UI.
     */
    public <S extends Setting<T>> S internal() {
        this.internal = true;
        // Also replaces the visibility predicate with one that is always false. A later
        // visibleWhen replaces it again, while isInternal stays true.
        return visibleWhen(() -> false);
    }

    public boolean isInternal() {
        return internal;
    }

    /** Tightens an existing visibility predicate. */
    public void andVisibleWhen(BooleanSupplier v) {
        // Captures the current predicate, so each call adds a condition. All of them are evaluated
        // on every isVisible.
        BooleanSupplier outer = this.visibility;
        this.visibility = () -> outer.getAsBoolean() && v.getAsBoolean();
    }

    public boolean isVisible() {
        return visibility.getAsBoolean();
    }

    /**
     * The value this setting has out of the box.
     */
    public T defaultValue() {
        return defaultValue;
    }

    public boolean isDefaultValue() {
        return Objects.equals(value, defaultValue);
    }

    /**
     * Set module value
     */
    public void set(T value) {
        // A null argument keeps the current value, so set(null) changes nothing and validate never
        // sees null. The comparison uses the validated value, so input that validates to the
        // current value records no history and fires no listener.
        T next = value == null ? this.value : this.validate(value);
        if (!Objects.equals(next, this.value)) {
            T previous = this.value;
            // The field is updated before history and listeners run, so both see the new value.
            this.value = next;
            SettingHistory.changed(this, previous, next);
            this.listeners.forEach(Runnable::run);
        }
    }

    /**
     * Back to the default. Recorded like any other change, so the reset itself can be undone.
     */
    public void reset() {
        set(defaultValue);
    }

    /**
     * Overwrite value without triggering listener callbacks
     */
    public void setQuietly(T value) {
        // Bypasses both history and listeners. Null goes straight to validate here, unlike in set.
        this.value = validate(value);
    }

    /**
     * Adopt another setting's current value if it is of the same class, without notifying listeners.
     */
    public boolean mirror(Setting<?> from) {
        // Requires the exact same runtime class; a subclass or superclass instance is refused.
        // Like setQuietly, this records no history and runs no listener.
        if (from.getClass() != getClass()) return false;
        value = validate((T) from.value);
        return true;
    }

    /**
     * Adds a change listener
     */
    public void addListener(Runnable listener) {
        this.listeners.add(listener);
    }

    /**
     * validate and possibly transform the value, returning the value that should be set
     */
    protected abstract T validate(T value);

    /**
     * get JSON representation
     */
    public abstract JsonElement toJson();

    /**
     * restore from JSON
     */
    public abstract void fromJson(JsonElement element);

    /**
     * Console editing hook. Value types that can be typed as text override this to set themselves
     * from a string. Returns false to refuse the value or a type that cannot be edited as text.
     */
    public boolean trySet(String value) {
        return false;
    }

    /**
     * Compact binary form, type-agnostic: a length-prefixed JSON payload.
     */
    public void writeCompact(DataOutput out) throws IOException {
        // The prefix counts UTF-8 bytes, not characters: a string value é serialises as 3
        // characters but 4 bytes.
        byte[] json = toJson().toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, json.length);
        out.write(json);
    }

    public void readCompact(DataInput in) throws IOException {
        int length = readVarInt(in);
        // Checked before allocating, so a corrupt prefix cannot request a huge buffer. A negative
        // length comes from a 5-byte varint whose bits reach the int sign bit.
        if (length < 0 || length > 1_000_000) throw new IOException("bad length");
        byte[] json = new byte[length];
        in.readFully(json);

        try {
            // Goes through fromJson, so a subclass that calls set there records history and
            // notifies listeners. Parse errors are rethrown as IOException so callers handle one
            // exception type.
            fromJson(JsonParser.parseString(new String(json, StandardCharsets.UTF_8)));
        } catch (JsonParseException parseError) {
            throw new IOException(parseError);
        }
    }

    /** Positional read; by default the same as {@link #readCompact}. */
    public void readCompactPositional(DataInput in) throws IOException {
        readCompact(in);
    }

    /**
     * Seven bits per byte, lowest first, with the high bit set on every byte but the last: 300
     * encodes as 0xAC 0x02. The unsigned shift lets negative values terminate, after 10 bytes.
     */
    public static void writeVarInt(DataOutput out, long value) throws IOException {
        long v = value;
        while ((v & ~0x7fL) != 0) {
            out.writeByte((int) ((v & 0x7fL) | 0x80L));
            v >>>= 7;
        }
        out.writeByte((int) v);
    }

    public static int readVarInt(DataInput in) throws IOException {
        long value = 0;
        // Reads at most 5 bytes (shifts 0 to 28). Bits past 32 are discarded by the int cast, and
        // the result can be negative.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return (int) value;
        }
        throw new IOException("varint too long");
    }

    public static long readVarLong(DataInput in) throws IOException {
        long value = 0;
        // Reads at most 10 bytes, enough for any value writeVarInt produces, negative longs
        // included.
        for (int shift = 0; shift < 70; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("varint too long");
    }

    /**
     * A human-readable current value. Subclasses may override this.
     */
    public String describeValue() {
        // A null value reads as "null".
        return String.valueOf(value);
    }

}
