/*
 * Draws a keybind setting's row and turns clicks into listening for a new key. The shared
 * SettingsSession decides the text: while this setting is the one being listened for, a prompt
 * replaces the key name. The simple look hands that text and a listen callback to SimpleLook.pill;
 * the glass look draws its own pill and registers a hit area over the row.
 */
package nz.telnevio.client.gui.widget;

import nz.telnevio.client.input.KeyNames;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.setting.KeybindSetting;

/** The bound key's name; a click waits for the next key or mouse button (the screen sets it). */
final class KeybindWidget implements SettingWidget<KeybindSetting> {
    @Override
    public void draw(SettingRow row, KeybindSetting s) {
        MenuCanvas c = row.canvas();
        SettingsSession session = row.session;
        boolean listening = session.listening() == s;
        boolean moduleKey = row.moduleKey;
        String text = listening ? "Press a key…" : KeyNames.name(s.get());
        if (row.look == Look.SIMPLE) {
            SimpleLook.pill(row, s, text, row.controlX, row.right, () -> session.listen(s, moduleKey));
            return;
        }
        float cy = row.cy();
        // The pill is the text's width plus 6 on each side, right-aligned so it ends at row.right.
        float bw = c.tw(text, Fonts.MEDIUM, 8) + 12, bx = row.right - bw;
        c.ui().fill(bx, cy - 5.5f, bw, 11, 5.5f, listening ? 0x33FFFFFF : 0x1AFFFFFF);
        c.text(text, bx + 6, cy, 8, listening ? 0xFFFFFFFF : 0xCCFFFFFF, Fonts.MEDIUM);
        row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
            // Button 3 resets to the default bind.
            if (b == 3) s.reset();
            else session.listen(s, moduleKey);
            return null;
        });
    }
}
