package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Supplier;

/**
 * A momentary button in the settings list — pressing it runs an action.
 *
 * <p>It holds no state: {@link #isDefaultValue()} is always {@code true}, its value is always {@code false},
 * and any console input presses it.
 */
public final class ActionSetting extends Setting<Boolean> {
    private final Runnable action;
    private final Supplier<String> label;

    public ActionSetting(String name, Supplier<String> label, Runnable action) {
        // The base value is false and nothing here ever changes it.
        super(name, false);
        this.action = action;
        this.label = label;
    }

    /** Convenience for a fixed label. */
    public ActionSetting(String name, String label, Runnable action) {
        // The fixed label is wrapped in a supplier so that label() has a single code path.
        this(name, () -> label, action);
    }

    /** The button caption (re-evaluated on every read, so it can reflect live state). */
    public String label() { return label.get(); }

    /** Runs the action. */
    public void press() { action.run(); }

    // Holds no state, so it always counts as default.
    @Override public boolean isDefaultValue() { return true; }

    // An action has no value to validate.
    @Override protected Boolean validate(Boolean value) { return false; }

    // Persistence: value-less, so it writes a constant and reads nothing back.
    @Override public JsonElement toJson() { return new JsonPrimitive(false); }
    /**
     * Nothing is read back, so loading a saved config never runs the action.
     */
    @Override public void fromJson(JsonElement json) { /* no runtime state to restore */ }

    // Any console input presses the button and reports success.
    @Override public boolean trySet(String input) {
        // The input text is ignored: any string, even an empty one, runs the action.
        press();
        return true;
    }
}
