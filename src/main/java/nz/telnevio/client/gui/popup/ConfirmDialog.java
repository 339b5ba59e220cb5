/*
 * Holds at most one pending confirmation request and draws it as a centred panel over a dimmed
 * screen. show stores the request, isOpen reports whether one is pending, and draw renders it each
 * frame. Either button clears the request, and the confirm button first runs the stored action.
 */
package nz.telnevio.client.gui.popup;

import java.util.List;

import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.render.Fonts;

/** The themed confirmation dialog. */
public final class ConfirmDialog {
    private final MenuCanvas c;
    private Request open;

    private record Request(String title, String body, String yes, int yesTint,
                           String no, Runnable action) {}

    public ConfirmDialog(MenuCanvas c) {
        this.c = c;
    }

    public void show(String title, String body, String yes, int yesTint,
                     String no, Runnable action) {
        open = new Request(title, body, yes, yesTint, no, action);
    }

    public boolean isOpen() {
        return open != null;
    }

    public void close() {
        open = null;
    }

    public void draw() {
        // draw expects isOpen() to be true; the request is captured locally so both button
        // callbacks act on the request that was drawn.
        Request confirm = open;
        float dw = c.designW(), dh = c.designH();
        c.rect(0, 0, dw, dh, 0x99000000);
        c.hit(-10000, -10000, 20000, 20000, (b, mx, my) -> null); // swallow clicks
        float w = 246;
        List<String> lines = c.wrap(confirm.body(), w - 28, 9f);
        // Height grows by 11 per wrapped body line, e.g. three lines give 34 + 33 + 30 = 97.
        float h = 34 + lines.size() * 11 + 30;
        float x = (dw - w) / 2f, y = (dh - h) / 2f;
        c.goldPanel(x, y, w, h, 0.97f);
        c.text(confirm.title(), x + 14, y + 17, 11.5f, -1, Fonts.SEMIBOLD);
        float ty = y + 32;
        for (String l : lines) {
            c.text(l, x + 14, ty + 5, 9f, 0xc8ffffff, Fonts.MEDIUM);
            ty += 11;
        }
        float bt = y + h - 22;
        c.confirmButton("confirm-yes", x + w - 14 - 78, bt, 78, confirm.yes(), confirm.yesTint(),
                () -> {
                    // The action runs first and the dialog is cleared after it.
                    confirm.action().run();
                    open = null;
                });
        c.confirmButton("confirm-no", x + w - 14 - 78 - 66, bt, 60, confirm.no(), 0x26ffffff,
                () -> open = null);
    }
}
