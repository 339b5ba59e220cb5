package nz.telnevio.client.gui.widget;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.setting.NamespaceListSetting;

/** The listed namespaces as text; they are changed with the .set command. */
final class NamespaceListWidget implements SettingWidget<NamespaceListSetting> {
    @Override
    public void draw(SettingRow row, NamespaceListSetting s) {
        MenuCanvas c = row.canvas();
        String text = s.describeValue();
        if (row.look == Look.SIMPLE) {
            SimpleLook.pill(row, s, text, row.controlX, row.right, null);
            return;
        }
        float max = row.windowW * 0.5f;
        String shown = c.ellipsize(text, Fonts.MEDIUM, 8, max);
        c.text(shown, row.right - c.tw(shown, Fonts.MEDIUM, 8), row.cy(), 8, 0x99FFFFFF, Fonts.MEDIUM);
        row.hit(row.hitLeft, row.hitRight, (b, mx, my) -> {
            // Button 3 resets; the list itself is edited with .set.
            if (b == 3) s.reset();
            return null;
        });
    }
}
