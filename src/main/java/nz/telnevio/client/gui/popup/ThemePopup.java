/*
 * Shows a grid of the HUD module's preset themes, two per row, and applies the clicked one through
 * the module. open stamps the time the fade-in is measured from; scancodes 41 and 40, the Done
 * button or the full-screen click region close it. Each frame re-reads the module's current theme
 * to mark the selected swatch, so applying a theme keeps the popup open and moves the check mark.
 */
package nz.telnevio.client.gui.popup;

import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.ModuleManager;

/**
 * The shared theme picker. Lists the {@code HudModule}'s theme slots and applies one; the
 * swatches read the {@code THEMES} constant.
 */
public final class ThemePopup {
    private final MenuCanvas c;
    private final ModuleManager modules;
    private boolean open;
    private double born;

    public ThemePopup(MenuCanvas canvas, ModuleManager modules) {
        this.c = canvas;
        this.modules = modules;
    }

    public void open() {
        open = true;
        born = c.time();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void key(int scancode) {
        // Only scancodes 41 and 40 close the popup; other keys are ignored.
        if (scancode == 41 || scancode == 40) open = false;
    }

    public void draw() {
        // May be null; the picker then marks nothing as selected and swatch clicks do nothing.
        HudModule hud = modules.get(HudModule.class);
        float dw = c.designW(), dh = c.designH();
        float t = Math.min(1f, (float) (c.time() - born) / 0.25f);
        t = 1f - (1f - t) * (1f - t) * (1f - t);
        c.rect(0, 0, dw, dh, Math.round(0x80 * t) << 24);
        // Full-screen hit region that closes the popup; the panel and each swatch register their
        // own regions after it.
        c.hit(-10000, -10000, 20000, 20000, (b, mx, my) -> {
            open = false;
            return null;
        });
        // Rounds up so an odd count still gets its last row, e.g. 7 themes give 4 rows and a
        // height of 34 + 4 × 31 + 36 = 194.
        int rows = (HudModule.THEMES.length + 1) / 2;
        final float sw = 128, sh = 26, sg = 6;
        // Two 128-unit columns with a 6-unit gap and 14-unit margins make the panel 290 wide.
        float w = 14 + sw * 2 + sg + 14;
        float h = 34 + rows * (sh + 5) + 36;
        float scale = 0.94f + 0.06f * t;
        float x = (dw - w) / 2f, y = (dh - h) / 2f + (1f - t) * 8f;
        c.goldPanel(x + w * (1 - scale) / 2f, y + h * (1 - scale) / 2f, w * scale, h * scale,
                0.97f * (0.6f + 0.4f * t));
        c.hit(x, y, w, h, (b, mx, my) -> null);
        c.icon(Icons.Icon.PALETTE, x + 18, y + 16, 10,
                0xff000000 | Theme.rgb(Theme.primary()));
        c.text("Theme", x + 28, y + 16, 11.5f, Ui.white(t), Fonts.SEMIBOLD);
        String trail = "Colours for the HUD, effects and settings";
        c.text(trail, x + w - 14 - c.tw(trail, Fonts.MEDIUM, 7.5f), y + 16, 7.5f,
                (Math.round(0x99 * t) << 24) | 0xffffff, Fonts.MEDIUM);
        int cur = hud == null ? -1 : hud.currentTheme();
        for (int i = 0; i < HudModule.THEMES.length; i++) {
            String[] th = HudModule.THEMES[i];
            // Each THEMES entry is read as a name followed by two hex colour strings, parsed base
            // 16 with full alpha added.
            int accent = 0xff000000 | Integer.parseInt(th[1], 16);
            int accent2 = 0xff000000 | Integer.parseInt(th[2], 16);
            // Even indices go in the left column and odd ones in the right; i / 2 picks the row.
            float sx = x + 14 + (i % 2) * (sw + sg);
            float sy = y + 34 + (i / 2) * (sh + 5);
            boolean hov = c.hovered(sx, sy, sw, sh);
            float hv = c.hoverEase(th, hov);
            boolean sel = i == cur;
            c.overlayFill(sx, sy, sw, sh, 8,
                    Math.round(0x22 + 0x26 * hv + (sel ? 0x20 : 0)) << 24 | 0xffffff, 0f);
            if (sel) c.overlayFill(sx, sy, sw, sh, 8, 0xe0000000 | Theme.rgb(accent), 1.4f);
            // The second colour is drawn first so the primary accent dot overlaps it.
            c.overlayFill(sx + 16, sy + 6, 14, 14, 7, accent2, 0f);
            c.overlayFill(sx + 7, sy + 6, 14, 14, 7, accent, 0f);
            c.text(th[0], sx + 38, sy + sh / 2f, 9f, 0xf0ffffff, Fonts.SEMIBOLD);
            if (sel) c.icon(Icons.Icon.CHECK, sx + sw - 12, sy + sh / 2f, 9,
                    0xff000000 | Theme.rgb(accent));
            // Copied to a final local so the lambda captures this iteration's index.
            final int pick = i;
            c.hit(sx, sy, sw, sh, (b, mx, my) -> {
                if (hud != null) hud.applyTheme(pick);
                return null;
            });
        }
        c.text("Fine-tune the colours under Client, HUD.", x + 14, y + h - 14, 8f,
                (Math.round(0x99 * t) << 24) | 0xffffff, Fonts.MEDIUM);
        c.confirmButton(x + w - 14 - 60, y + h - 22, 60, "Done",
                0x40ffffff, () -> open = false);
    }
}
