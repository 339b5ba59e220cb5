package nz.telnevio.client.gui.widget;

import java.util.function.Supplier;

import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.TextSetting;

/**
 * The transient editing state a settings panel shares between its host screen and the
 * {@link SettingsPane}: which keybind or text field is capturing, which dropdown is open, and
 * which colour picker is expanded.
 */
public final class SettingsSession {
    private KeybindSetting listening;
    private boolean listeningModule;
    private TextSetting editing;
    private TextInput editInput;
    private ModeSetting dropdown;
    private float[] dropdownAnchor;
    private ColorSetting colorOpen;
    private final ColorPicker colors = new ColorPicker();

    /** The keybind currently capturing a key, or null. */
    public KeybindSetting listening() {
        return listening;
    }

    /** True when the keybind in capture is a module bind. */
    public boolean listeningModule() {
        return listeningModule;
    }

    public void listen(KeybindSetting listening, boolean listeningModule) {
        this.listening = listening;
        this.listeningModule = listeningModule;
    }

    public void stopListening() {
        listening = null;
    }

    /** The text field currently being edited (keystrokes routed to it), or null. */
    public TextSetting editing() {
        return editing;
    }

    /** Start (or stop, with null) editing a text field; changing target resets the buffer. */
    public void edit(TextSetting target) {
        if (target != editing) {
            // The buffer is rebuilt only when the target changes, so re-editing the same field
            // keeps its buffer.
            editInput = target == null ? null : new TextInput(target.maxLength(), false);
            if (editInput != null) {
                editInput.set(target.get());
            }
        }
        editing = target;
    }

    /**
     * The live buffer of the field being edited, reused across frames. It is resynced only when
     * the edited value no longer matches it, which means something else wrote the setting.
     */
    public TextInput editInput() {
        // Compared on every access. Any outside write to the setting replaces the buffer contents.
        if (editing != null && !editing.get().equals(editInput.text())) {
            editInput.set(editing.get());
        }
        return editInput;
    }

    /**
     * Route a key to the field being edited: Enter/Escape close it, Ctrl+V pastes the clipboard
     * as a single trimmed line, anything else edits the buffer. Returns false when no field is
     * being edited.
     */
    public boolean editKey(int key, boolean ctrl, Supplier<String> clipboard) {
        if (editing == null) {
            return false;
        }
        TextInput in = editInput();
        // Key codes: 40 Enter, 88 keypad Enter, 41 Escape, 25 V.
        if (key == 41 || key == 40 || key == 88) {
            // Every change is already written through to the setting, so Escape ends editing
            // without reverting.
            edit(null);
        } else if (ctrl && key == 25) {
            String pasted = clipboard.get();
            // A null clipboard is ignored; line breaks are removed after trimming, so a multi-line
            // paste joins into one line. The setting is written only when the buffer accepts the
            // text.
            if (pasted != null && in.type(pasted.trim().replace("\n", "").replace("\r", ""))) {
                editing.set(in.text());
            }
        } else if (in.key(key, ctrl) == TextInput.Result.CHANGED) {
            editing.set(in.text());
        }
        return true;
    }

    /** Route typed text to the field being edited. Returns false when no field is being edited. */
    public boolean editType(String text) {
        if (editing == null) {
            return false;
        }
        // editInput() resyncs the buffer before the text is applied.
        if (editInput().type(text)) {
            editing.set(editInput.text());
        }
        return true;
    }

    /** The open dropdown, or null. */
    public ModeSetting dropdown() {
        return dropdown;
    }

    public void dropdown(ModeSetting dropdown) {
        this.dropdown = dropdown;
    }

    /** `{x, y, width, height}` of the selector button the open dropdown hangs under, or null. */
    public float[] dropdownAnchor() {
        return dropdownAnchor;
    }

    public void dropdownAnchor(float[] dropdownAnchor) {
        this.dropdownAnchor = dropdownAnchor;
    }

    /** The colour setting whose HSV picker is expanded under its row, or null. */
    public ColorSetting colorOpen() {
        return colorOpen;
    }

    public void colorOpen(ColorSetting setting) {
        colorOpen = setting;
    }

    public ColorPicker colors() {
        return colors;
    }

    /** Drop every piece of transient state: used when the panel closes. */
    public void clear() {
        listening = null;
        editing = null;
        editInput = null;
        dropdown = null;
        dropdownAnchor = null;
        colorOpen = null;
    }
}
