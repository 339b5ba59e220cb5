package nz.telnevio.client.gui.widget;

import nz.telnevio.setting.Setting;

/**
 * Draws one kind of setting into a {@link SettingRow}.
 */
public interface SettingWidget<S extends Setting<?>> {
    /**
     * Called with a setting of the class the widget was registered for, or a subclass of it.
     */
    void draw(SettingRow row, S setting);
}
