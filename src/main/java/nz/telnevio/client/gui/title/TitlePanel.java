package nz.telnevio.client.gui.title;

/**
 * Which in-place content panel a menu action opens; {@link #NONE} is the
 * resting state.
 */
public enum TitlePanel {
	/**
	 * NONE means no panel is open; rows without a panel also use it.
	 */
	NONE, WORLDS, SERVERS
}
