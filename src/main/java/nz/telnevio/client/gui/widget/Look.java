package nz.telnevio.client.gui.widget;

/** How a {@link SettingRow} is drawn: the glass menu's look or the compact menu's. */
public enum Look {
    GLASS, SIMPLE
}
