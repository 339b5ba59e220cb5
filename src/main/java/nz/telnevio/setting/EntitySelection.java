package nz.telnevio.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * A set of namespaced IDs (entity types, items or blocks), edited as a comma-separated list or by toggling
 * single entries; {@link #has(String)} tells a module whether an ID is selected. In block mode (see
 * {@link #blocks(java.util.function.Function)}) a typed pattern containing {@code *} is expanded to concrete IDs.
 */
public final class EntitySelection extends Setting<Set<String>> {

    private boolean items;
    // Block mode: resolves a typed block pattern to concrete block ids.
    // Absent → a plain selection.
    private Function<String, Collection<String>> blockPatterns;

    public EntitySelection(String name, Collection<String> defaults) {
        // Copied into an insertion-ordered set, so duplicates in the defaults collapse.
        super(name, new LinkedHashSet<>(defaults));
    }

    /** Marks this as an item selection. */
    public EntitySelection items() { this.items = true; return this; }
    public boolean isItems() { return items; }

    /**
     * Turns this into a block selection: a typed entry containing {@code *} is replaced by the ids
     * {@code resolver} returns for it.
     */
    public EntitySelection blocks(Function<String, Collection<String>> resolver) {
        this.blockPatterns = resolver;
        return this;
    }
    public boolean isBlocks() { return blockPatterns != null; }

    /**
     * Exact string match: callers must pass the lower-case namespaced form that trySet produces.
     */
    public boolean has(String entityType) { return value.contains(entityType); }

    public void toggle(String entityType) {
        Set<String> next = new LinkedHashSet<>(value);
        // remove() returns false when the ID is absent, so a single call either removes or adds.
        if (!next.remove(entityType)) next.add(entityType);
        set(next);
    }

    public void setAll(Collection<String> types) { set(new LinkedHashSet<>(types)); }

    /** Clears every selected entry. */
    public void clear() { set(new LinkedHashSet<>()); }

    /**
     * Returns a fresh copy of the candidate set.
     */
    @Override protected Set<String> validate(Set<String> candidate) { return new LinkedHashSet<>(candidate); }

    // Persistence: a JSON array of the selected IDs.
    @Override public JsonElement toJson() {
        JsonArray array = new JsonArray();
        value.forEach(array::add);
        return array;
    }

    @Override public void fromJson(JsonElement json) {
        // Block mode also accepts a single string, parsed like console input (comma lists included).
        if (isBlocks() && json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) { trySet(json.getAsString()); return; }
        if (json == null || !json.isJsonArray()) return;
        Set<String> loaded = new LinkedHashSet<>();
        for (JsonElement element : json.getAsJsonArray())
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) loaded.add(element.getAsString());
        set(loaded);
    }

    @Override public boolean trySet(String input) {
        List<String> resolved = new ArrayList<>();
        for (String part : input.split(",")) {
            // Lower-cases with Locale.ROOT so the default locale cannot change any letters.
            String token = part.trim().toLowerCase(java.util.Locale.ROOT);
            if (token.isEmpty()) continue;
            // A bare name gets the "minecraft:" namespace, and spaces become underscores
            // afterwards: "Oak Log" becomes "minecraft:oak_log".
            String id = (token.contains(":") ? token : "minecraft:" + token).replace(' ', '_');
            // In block mode a glob is expanded to the matching block ids; anything else is kept as typed.
            if (blockPatterns != null && id.contains("*")) resolved.addAll(blockPatterns.apply(id));
            else resolved.add(id);
        }
        // Replaces the whole selection instead of merging. Input with no tokens clears it, and the
        // call always reports success.
        setAll(resolved);
        return true;
    }

    /** How many entries are selected. */
    public int count() { return value.size(); }
}
