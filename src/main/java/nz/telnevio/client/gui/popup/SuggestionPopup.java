/*
 * Runs a multi-line suggestion composer through three states: editing, sending and sent. The popup
 * is open while suggestion holds a TextInput; open creates a fresh one and resets every status
 * flag, and close drops it. key, typed and append feed the input while editing, and submit
 * validates the text, sends it asynchronously and applies the result on the client thread. draw
 * renders either the composer with its counter, rule warning and status line, or a short thank-you
 * panel once sent.
 */
package nz.telnevio.client.gui.popup;

import java.util.List;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.gui.Suggestions;
import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.gui.widget.TextInput;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/**
 * The in-client suggestion composer opened from the bulb, with a rule-list warning.
 * Owns its own {@code TextInput}.
 */
public final class SuggestionPopup {
    private final MenuCanvas c;
    /**
     * Non-null exactly while the popup is open; its identity also marks the current draft for
     * async results.
     */
    private TextInput suggestion;
    private double suggestionBorn;
    /**
     * Validation or send error shown under the rules; cleared by any edit, paste or new submit.
     */
    private String suggestionStatus;
    private boolean suggestionSending;
    private boolean suggestionSent;

    public SuggestionPopup(MenuCanvas canvas) {
        this.c = canvas;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    public boolean isOpen() {
        return suggestion != null;
    }

    public void close() {
        suggestion = null;
    }

    public void open() {
        suggestion = new TextInput(1500, true);
        suggestionBorn = c.time();
        suggestionStatus = null;
        suggestionSending = false;
        suggestionSent = false;
    }

    private void submit() {
        // Guards against double sends: a second Enter or Submit click while in flight or after
        // success does nothing.
        if (suggestionSending || suggestionSent) return;
        String text = suggestion.text().trim();
        // Captured so the async callback can tell whether this draft is still the one on screen.
        TextInput draft = suggestion;
        // Suggestions.problem returns a message for text it rejects and null otherwise; a
        // rejection leaves the popup editable.
        String problem = Suggestions.problem(text);
        if (problem != null) {
            suggestionStatus = problem;
            return;
        }
        suggestionSending = true;
        suggestionStatus = null;
        // The send result is an error message or null; mc().execute applies the update on the
        // client thread rather than on the thread completing the future.
        Suggestions.send(text).thenAccept(error -> mc().execute(() -> {
            // A result for a draft that was closed or replaced since is dropped.
            if (suggestion != draft) return;
            suggestionSending = false;
            if (error == null) {
                suggestionSent = true;
                // Restarting the clock replays the open animation for the thank-you panel.
                suggestionBorn = c.time();
            } else {
                suggestionStatus = error;
            }
        }));
    }

    public void append(String s) {
        suggestion.paste(s);
        suggestionStatus = null;
    }

    public void key(int scancode, boolean ctrl, boolean shift) {
        boolean editing = !suggestionSent && !suggestionSending;
        boolean enter = scancode == 40 || scancode == 88;
        // Scancode 41 closes from any state, including mid-send; the late result is then dropped
        // by the draft check in submit.
        if (scancode == 41) {
            suggestion = null;
            return;
        }
        if (suggestionSent && enter) {
            suggestion = null;
            return;
        }
        // With ctrl held, scancode 25 pastes the clipboard text instead of passing the key to the
        // input.
        if (editing && ctrl && scancode == 25) {
            String clip = mc().keyboardHandler.getClipboard();
            if (clip != null) append(clip);
            return;
        }
        if (editing) {
            TextInput.Result r = suggestion.key(scancode, ctrl);
            if (r == TextInput.Result.CHANGED) {
                suggestionStatus = null;
            } else if (r == TextInput.Result.IGNORED && enter) {
                if (shift) append("\n");
                else submit();
            }
        }
    }

    public void typed(String s) {
        if (suggestionSent || suggestionSending) return;
        suggestion.type(s);
        suggestionStatus = null;
    }

    public void draw() {
        float dw = c.designW(), dh = c.designH();
        // Unlike the intro popup there is no delay: t reaches 1 after 0.28 s, with the same cubic
        // ease-out.
        float t = (float) (c.time() - suggestionBorn) / 0.28f;
        t = Math.min(1f, t);
        float e = 1f - (1f - t) * (1f - t) * (1f - t);
        c.scrim(e, 153);
        float w = 300;
        final float box = 80f, gap = 10f;
        List<String> rules = c.wrap(
                "Spam and senseless suggestions get a warning first. Doing it again gets"
                        + " your license revoked.", w - 44, 8f);
        // E.g. two rule lines and no status give 46 + 80 + 10 + 20 + 10 + 30 = 196; a status line
        // adds 12.
        float h = suggestionSent
                ? 92
                : 46 + box + gap + rules.size() * 10 + gap + (suggestionStatus != null ? 12 : 0) + 30;
        float scale = 0.94f + 0.06f * e;
        float x = (dw - w) / 2f, y = (dh - h) / 2f + (1f - e) * 8f;
        c.goldPanel(x + w * (1 - scale) / 2f, y + h * (1 - scale) / 2f, w * scale, h * scale,
                0.97f * (0.6f + 0.4f * e));
        c.icon(Icons.Icon.LIGHTBULB, x + 18, y + 16, 10, 0xffffd86a);
        c.text(suggestionSent ? "Thanks for the idea" : "Send a suggestion",
                x + 28, y + 16, 11.5f, Ui.white(e), Fonts.SEMIBOLD);
        if (suggestionSent) {
            float ty = y + 40;
            for (String l : c.wrap("It reached the team. Good ideas end up in a future update.",
                    w - 28, 8.5f)) {
                c.text(l, x + 14, ty, 8.5f, (Math.round(200 * e) << 24) | 0xffffff, Fonts.MEDIUM);
                ty += 10.5f;
            }
            c.confirmButton(x + w - 14 - 60, y + h - 22, 60, "Done", 0x40e9b949,
                    () -> close());
            return;
        }
        c.text(c.ellipsize("What would make Temple better? One idea per suggestion works best.",
                Fonts.MEDIUM, 8f, w - 28), x + 14, y + 36, 8f,
                (Math.round(168 * e) << 24) | 0xffffff, Fonts.MEDIUM);
        float sx = x + 12, sy = y + 46, sw = w - 24;
        c.overlayFill(sx, sy, sw, box, 8, 0x73000000, 0f);
        float pulse = (float) (0.5 + 0.5 * Math.sin(c.time() * 3));
        c.overlayFill(sx, sy, sw, box, 8,
                Math.round(80 + 64 * pulse) << 24 | Theme.rgb(-1459895), 1f);
        // Read before editLines runs, so the counter below uses the text as it was at that point.
        String text = suggestion.text();
        c.editLines(sx + 8, sy + 9, sw - 16, 6, suggestion, "Type your suggestion here",
                !suggestionSending, e);
        // A click inside the box passes the mouse position to the input's place method.
        c.hit(sx, sy, sw, box, (b, mx, my) -> {
            suggestion.place(mx, my);
            return null;
        });
        // 1500 matches the value passed to TextInput in open.
        String counter = text.length() + " / 1500";
        c.text(counter, sx + sw - 6 - c.tw(counter, Fonts.MEDIUM, 7f), sy + box - 7, 7f,
                (Math.round(0x80 * e) << 24) | 0xffffff, Fonts.MEDIUM);
        float ty = sy + box + gap;
        c.icon(Icons.Icon.INFO, x + 20, ty + 4, 9, 0xffff9f0a);
        for (String l : rules) {
            c.text(l, x + 30, ty + 4, 8f, (Math.round(0xe6 * e) << 24) | 0xffc56b, Fonts.MEDIUM);
            ty += 10;
        }
        if (suggestionStatus != null) {
            c.text(c.ellipsize(suggestionStatus, Fonts.MEDIUM, 8.5f, w - 28), x + 14, ty + 8,
                    8.5f, (Math.round(0xf0 * e) << 24) | 0xff6b6b, Fonts.MEDIUM);
        }
        float bt = y + h - 22;
        // While sending, the label changes but clicks still reach submit and return at its guard.
        c.confirmButton(x + w - 14 - 64, bt, 64, suggestionSending ? "Sending…" : "Submit",
                0x40e9b949, this::submit);
        c.confirmButton(x + w - 14 - 64 - 66, bt, 60, "Paste", 0x26ffffff, () -> {
            String clip = mc().keyboardHandler.getClipboard();
            if (clip != null) append(clip);
        });
        c.confirmButton(x + 14, bt, 56, "Cancel", 0x1affffff, () -> close());
    }
}
