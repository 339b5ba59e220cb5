package nz.telnevio.client.gui.widget;

import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;

/**
 * What a setting widget needs from the panel that hosts it — the canvas to draw
 * with, toggling a boolean, opening the picker, and handing a hover notice back
 * to the shell.
 */
public interface SettingHost {

    /**
     * SettingRow reaches the canvas through here for every hit and hover test.
     */
    MenuCanvas canvas();

    /** Flips a boolean setting. */
    void toggle(BoolSetting setting);

    /** Opens the picker for a name list. */
    void openPicker(EntitySelection setting);

    /** Registers a hover notice for the shell to paint. */
    void hover(Object target, String name, String description);

    /** Opens the full menu; does nothing by default. */
    default void openFullMenu() {
    }
}
