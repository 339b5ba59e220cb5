package nz.telnevio.client.gui.title;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.render.Ui;

/**
 * A view drawn over the shared media plate; {@link #NONE} shows and draws
 * nothing.
 */
public interface SongView {
	/**
	 * Always reports 0, so it is never shown and draws nothing.
	 */
	SongView NONE = new SongView() {
		@Override
		public float shown() {
			return 0;
		}

		@Override
		public float advance() {
			return 0;
		}

		@Override
		public void draw(Ui ui, GuiGraphicsExtractor graphics, float screenW, float screenH, float panelOpen, float advance, TitlePanel overlay) {}
	};

	/** The current disclosure amount (0 off-screen … 1 fully shown). */
	float shown();

	/**
	 * Steps the view's disclosure and returns the amount.
	 */
	float advance();

	/**
	 * Draws the view inside the content area, given the panel currently open.
	 */
	void draw(Ui ui, GuiGraphicsExtractor graphics, float screenW, float screenH, float panelOpen, float advance, TitlePanel overlay);
}
