/*
 * Shows a file setting's control, labelled "Choosing…" while the file dialog is open, "Default"
 * for the default, else the file's name; the simple look draws a pill, the other a badge, and a
 * click calls FilePicker.choose.
 */
package nz.telnevio.client.gui.widget;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.util.FilePicker;
import nz.telnevio.setting.FileSetting;

/** The chosen file's name, or "Default"; a click opens the system file dialog. */
final class FileWidget implements SettingWidget<FileSetting> {
    @Override
    public void draw(SettingRow row, FileSetting s) {
        MenuCanvas c = row.canvas();
        String text = FilePicker.isOpen() ? "Choosing…" : s.isDefault() ? "Default" : s.fileName();
        if (row.look == Look.SIMPLE) {
            SimpleLook.pill(row, s, text, row.controlX, row.right, () -> FilePicker.choose(s));
            return;
        }
        float cy = row.cy();
        // Capped at half the window: in a 200-unit window the badge is at most 100 wide and the
        // name is ellipsized to 88.
        float bw = Math.min(row.windowW * 0.5f, c.tw(text, Fonts.MEDIUM, 8) + 12), bx = row.right - bw;
        c.ui().fill(bx, cy - 5.5f, bw, 11, 5.5f, 0x1AFFFFFF);
        c.text(c.ellipsize(text, Fonts.MEDIUM, 8, bw - 12), bx + 6, cy, 8, 0xCCFFFFFF, Fonts.MEDIUM);
        row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
            // Button 3 goes back to the built-in default.
            if (b == 3) s.reset();
            else FilePicker.choose(s);
            return null;
        });
    }
}
