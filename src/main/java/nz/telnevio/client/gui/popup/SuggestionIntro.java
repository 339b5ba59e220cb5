/*
 * Shows a popup inviting the player to send a suggestion, fading in after a short delay and
 * pulsing a glow around the top-right bulb position. show arms it and stamps the start time the
 * animation is measured from. Escape, the enter keys and the two buttons close it, and the enter
 * keys or "Write one now" also run the writeOne callback after clearing the active flag.
 */
package nz.telnevio.client.gui.popup;

import java.util.List;

import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/** The intro popup – the bulb glow and a soft nudge towards a suggestion. */
public final class SuggestionIntro {
    private final MenuCanvas c;
    private final Runnable writeOne;
    private boolean active;
    private double born;

    public SuggestionIntro(MenuCanvas canvas, boolean shown, Runnable writeOne) {
        this.c = canvas;
        // The popup can start active from the constructor flag; born then stays 0 until show is
        // called.
        this.active = shown;
        this.writeOne = writeOne;
    }

    public void show() {
        active = true;
        born = c.time();
    }

    public boolean isOpen() {
        return active;
    }

    public void key(int scancode) {
        if (scancode == 41) {
            active = false; // esc
        } else if (scancode == 40 || scancode == 88) { // enter / keypad enter
            active = false;
            writeOne.run();
        }
    }

    public void draw() {
        float dw = c.designW(), dh = c.designH();
        // The animation waits 0.35 s after show, then ramps over 0.32 s; at 0.51 s t is 0.5 and
        // the cubic ease-out e is 1 − 0.125 = 0.875.
        float t = ((float) (c.time() - born) - 0.35f) / 0.32f;
        t = Math.max(0f, Math.min(1f, t));
        float e = 1f - (1f - t) * (1f - t) * (1f - t);
        c.scrim(e, 128);
        // The scrim is still drawn with e = 0 during the delay, but nothing else appears until the
        // ramp starts.
        if (t <= 0f) return;
        float w = 276;
        List<String> lines = c.wrap(
                "Temple is built from what players ask for. Got an idea for a module, a"
                        + " setting or a fix? Send it to the team from the bulb in the top"
                        + " right corner, any time.", w - 28, 8.5f);
        float h = 44 + lines.size() * 10.5f + 40;
        // The panel grows from 94% to full size about its centre while sliding up 8 units into
        // place.
        float scale = 0.94f + 0.06f * e;
        float x = (dw - w) / 2f, y = (dh - h) / 2f + (1f - e) * 8f;
        c.goldPanel(x + w * (1 - scale) / 2f, y + h * (1 - scale) / 2f, w * scale, h * scale,
                0.97f * (0.6f + 0.4f * e));
        float lift = (float) Math.sin(c.time() * 3) * 0.8f;
        c.icon(Icons.Icon.LIGHTBULB, x + 18, y + 17 + lift, 10, 0xffffd86a);
        c.text("Help shape Temple", x + 28, y + 17, 11.5f, Ui.white(e), Fonts.SEMIBOLD);
        float ty = y + 38;
        for (String l : lines) {
            c.text(l, x + 14, ty, 8.5f, (Math.round(200 * e) << 24) | 0xffffff, Fonts.MEDIUM);
            ty += 10.5f;
        }
        // the lit bulb in the top bar, with a gentle pulsing glow
        float bulbSize = 18;
        // Centre of an 18-unit bulb set 7 units in from the top-right corner, i.e. (dw − 16, 16).
        float bx = dw - bulbSize - 7 + bulbSize / 2, by = 7 + bulbSize / 2;
        // pulse loops from 0 to 1 about every 1.11 s; the ring's radius grows from 12 to 21 units
        // while its alpha fades to zero.
        float pulse = (float) ((c.time() * 0.9) % 1.0);
        float spread = bulbSize / 2 + 3 + pulse * 9;
        c.overlayFill(bx - spread, by - spread, spread * 2, spread * 2, spread,
                Math.round(0x90 * (1 - pulse) * e) << 24 | Theme.rgb(-1459895), 1f);
        float bt = y + h - 22;
        c.confirmButton(x + w - 14 - 96, bt, 96, "Write one now", 0x40e9b949, () -> {
            active = false;
            writeOne.run();
        });
        c.confirmButton(x + 14, bt, 72, "Maybe later", 0x1affffff, () -> active = false);
    }
}
