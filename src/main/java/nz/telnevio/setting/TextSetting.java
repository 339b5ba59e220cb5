/*
 * Holds a single-line string setting whose values are cleaned by validate, stored in JSON as a
 * string primitive, and editable from the console as trimmed text.
 */
package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class TextSetting extends Setting<String> {

    private final int maxLength;
    private final String placeholder;

    public TextSetting(String name, String defaultValue, int maxLength, String placeholder) {
        super(name, defaultValue);
        this.maxLength = maxLength;
        this.placeholder = placeholder;
    }

    public int maxLength() {
        return maxLength;
    }

    public String placeholder() {
        return placeholder;
    }

    @Override
    protected String validate(String value) {
        // Newlines are removed before truncation, so "ab\ncd" with maxLength 3 becomes "abcd",
        // then "abc".
        String v = value.replace("\n", "").replace("\r", "");
        return v.length() > maxLength ? v.substring(0, maxLength) : v;
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(value);
    }

    @Override
    public void fromJson(JsonElement element) {
        // Anything but a string primitive leaves the value as it is.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            set(element.getAsString());
        }
    }

    @Override
    public boolean trySet(String value) {
        set(value.trim());
        // Reports success even when validate shortened the text.
        return true;
    }

}
