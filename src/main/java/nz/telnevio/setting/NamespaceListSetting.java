/*
 * Keeps a set of namespace names from defaults, JSON arrays or comma-separated console text;
 * validate runs each write through normalised, which lower-cases entries and drops nulls and
 * anything outside [a-z0-9_.-].
 */
package nz.telnevio.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A set of lower-case namespace names. Entries made of anything other than {@code [a-z0-9_.-]} are
 * dropped; {@code none} clears the set.
 */
public final class NamespaceListSetting extends Setting<Set<String>> {

    public NamespaceListSetting(String name, Collection<String> defaults) {
        super(name, normalised(defaults));
        // Start from the normalized defaults.
        this.value = normalised(defaults);
    }

    @Override protected Set<String> validate(Set<String> value) {
        // Every write passes through normalised, so entries are lower-cased and filtered however
        // they arrive.
        return normalised(value);
    }

    @Override public JsonElement toJson() {
        JsonArray json = new JsonArray();
        value.forEach(json::add);
        return json;
    }

    @Override public void fromJson(JsonElement json) {
        // A non-array leaves the current set unchanged; non-string elements are skipped.
        if (json == null || !json.isJsonArray()) return;
        Set<String> loaded = new LinkedHashSet<>();
        for (JsonElement element : json.getAsJsonArray()) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) loaded.add(element.getAsString());
        }
        set(loaded);
    }

    @Override public boolean trySet(String input) {
        if (input == null) return false;
        // Only the whole input none clears the set; "none, foo" is split like any list and keeps
        // both names.
        if (input.trim().equalsIgnoreCase("none")) {
            set(Set.of());
            return true;
        }
        // Entries are only trimmed here; normalised rejects the rest, so "Foo, bar baz, ,x.y"
        // leaves foo and x.y.
        Set<String> loaded = Arrays.stream(input.split(","))
                .map(String::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        set(loaded);
        return true;
    }

    @Override public String describeValue() {
        return value.isEmpty() ? "none" : String.join(", ", value);
    }

    private static Set<String> normalised(Collection<String> input) {
        if (input == null) return Set.of();
        // The LinkedHashSet merges duplicates such as A and a, but Set.copyOf returns an
        // unmodifiable set with unspecified iteration order, which toJson and describeValue then
        // follow.
        return Set.copyOf(input.stream()
                .filter(value -> value != null)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(value -> value.matches("[a-z0-9_.-]+"))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }
}
