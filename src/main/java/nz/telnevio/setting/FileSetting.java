/*
 * Holds a file path plus its accepted extensions, where a blank path stands for the built-in
 * default; paths come from JSON or console text, and validate trims them.
 */
package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * A file path setting; an empty path means the built-in default.
 *
 * <p>It only stores the path and the accepted file extensions.
 */
public final class FileSetting extends Setting<String> {
    private final List<String> extensions;

    public FileSetting(String name, List<String> extensions) {
        super(name, "");
        // List.copyOf makes an unmodifiable copy and throws if the list or an entry is null.
        this.extensions = List.copyOf(extensions);
    }

    public List<String> extensions() { return extensions; }

    public boolean isDefault() { return value.isBlank(); }

    public String fileName() {
        if (value.isBlank()) return "";
        String normalised = value.replace('\\', '/');
        // Backslashes become slashes first, so "C:\img\a.png" gives "a.png"; with no separator
        // lastIndexOf is -1 and the whole path is returned.
        int slash = normalised.lastIndexOf('/');
        return normalised.substring(slash + 1);
    }

    @Override protected String validate(String candidate) { return candidate.trim(); }

    @Override public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override public void fromJson(JsonElement json) {
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) set(json.getAsString());
    }

    @Override public boolean trySet(String input) {
        String path = input.trim();
        set(path.equalsIgnoreCase("default") || path.equalsIgnoreCase("none") ? "" : path);
        return true;
    }

    @Override public String describeValue() { return value.isBlank() ? "Default" : value; }
}
