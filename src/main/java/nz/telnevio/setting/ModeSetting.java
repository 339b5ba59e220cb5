package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A named mode chosen from a list of options, set from the console by typed name (case-insensitive,
 * spaces ignored) via {@link #trySet}.
 */
public final class ModeSetting extends Setting<String> {
    private List<String> options;

    private final boolean open;

    public ModeSetting(String name, List<String> options, String defaultOption) {
        this(name, options, defaultOption, false);
    }

    // `open`: the option list isn't fixed at construction — it can be replaced later via setOptions().
    // The default need not be in the list, and validate() accepts any non-blank value.
    private ModeSetting(String name, List<String> options, String defaultOption, boolean open) {
        super(name, defaultOption);
        // A fixed mode must contain its default; a mismatch is caught at construction.
        if (!open && !options.contains(defaultOption)) throw new IllegalArgumentException("Default " + defaultOption + " not in " + options);
        this.open = open;
        this.options = List.copyOf(options);
    }

    /** An {@linkplain #setOptions open} mode whose option list can be supplied later (see class doc). */
    public static ModeSetting open(String name, List<String> initial, String defaultOption) {
        return new ModeSetting(name, initial, defaultOption, true);
    }

    /** Replaces the option list of an {@linkplain #open} mode. Throws for a fixed mode. */
    public void setOptions(List<String> options) {
        // A fixed mode's list never changes after construction.
        if (!open) throw new IllegalStateException(name() + " has a fixed list");
        this.options = List.copyOf(options);
    }

    public List<String> options() { return options; }
    public boolean isOpen() { return open; }
    /**
     * Returns -1 for an open mode whose value is not in the current list.
     */
    public int index() { return options.indexOf(value); }
    /**
     * Exact, case-sensitive compare, unlike trySet.
     */
    public boolean is(String option) { return value.equals(option); }

    @Override protected String validate(String v) {
        // In an open mode, null or blank keeps the current value; any other name is accepted even
        // if it isn't listed.
        if (open) return v == null || v.isBlank() ? value : v;
        // Until options is assigned, every value passes. After that, an unknown name keeps the
        // current value.
        return options != null && !options.contains(v) ? value : v;
    }

    // Persistence: the option's NAME, not its index — so reordering / inserting options can't silently re-point
    // a saved value at a different mode. An unknown name fails set()→validate() and keeps the current value.
    @Override public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override public void fromJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) return;
        set(json.getAsString());
    }

    // ── Compact codec: an open mode writes the name; a fixed mode writes a 16-bit hash of the name,
    //    matched back against the options on read (no match keeps the current value). ──
    @Override public void writeCompact(DataOutput out) throws IOException { if (open) out.writeUTF(value); else out.writeShort(NameHash.bits16(value)); }
    @Override public void readCompact(DataInput in) throws IOException {
        if (open) { set(in.readUTF()); return; }
        // If two options share a 16-bit hash, the first in list order wins.
        int hash = in.readUnsignedShort();
        for (String option : options) if (NameHash.bits16(option) == hash) { set(option); return; }
    }

    // Positional: the option INDEX as a varint; an out-of-range index is ignored.
    @Override public void readCompactPositional(DataInput in) throws IOException {
        int idx = readVarInt(in);
        // The index counts from 0 into the current option list.
        if (idx >= 0 && idx < options.size()) set(options.get(idx));
    }

    // Console: matches a typed option name, ignoring case and spaces (e.g. "stride mode" → "StrideMode").
    @Override public boolean trySet(String input) {
        String wanted = input.trim();
        for (String option : options) {
            // The first option in list order that matches wins.
            if (option.equalsIgnoreCase(wanted) || option.replace(" ", "").equalsIgnoreCase(wanted.replace(" ", ""))) {
                set(option);
                return true;
            }
        }
        // With no match, the value is left unchanged.
        return false;
    }
}
