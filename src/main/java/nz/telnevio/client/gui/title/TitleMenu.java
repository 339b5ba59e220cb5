package nz.telnevio.client.gui.title;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.render.Icons;

/**
 * The menu's items, each a label/icon/action, plus the transient hover/press
 * feedback (which row the cursor is over, and the onset of the last press).
 * Presentation only: it reports actions and draws; it does not switch state.
 */
public final class TitleMenu {
	/** One menu row. {@code panel} is the surface its action opens, or {@link TitlePanel#NONE} for non-panel rows. */
	public record Item(String label, Icons.Icon icon, Runnable action, TitlePanel panel) {}

	/**
	 * The canvas owning hit registration and the clock.
	 */
	private final TitleCanvas c;
	private final List<Item> items = new ArrayList<>();
	private int hovered = -1;
	private int pressed = -1;
	private double pressedAt;

	public TitleMenu(TitleCanvas c) {
		this.c = c;
	}

	public List<Item> items() {
		return this.items;
	}

	public int size() {
		return this.items.size();
	}

	public Item get(int index) {
		return this.items.get(index);
	}

	public int hovered() {
		return this.hovered;
	}

	/** Records the hovered row; a fresh entry plays the hover tick. */
	public void hover(int index) {
		// Only entering a different real row ticks; moving off to -1 is silent.
		if (index != this.hovered && index >= 0) UiSounds.hover();
		this.hovered = index;
	}

	/**
	 * The last row whose panel is currently open, or -1.
	 */
	public int active(TitlePanel overlay) {
		// Later matches win. Rows with no panel are skipped, so with no panel open no row is
		// active.
		int active = -1;
		for (int i = 0; i < this.items.size(); i++)
			if (this.items.get(i).panel() != TitlePanel.NONE && this.items.get(i).panel() == overlay) active = i;
		return active;
	}

	/**
	 * Whether an item is disabled: Servers greys out when multiplayer is not
	 * allowed.
	 */
	public boolean disabled(Item item) {
		return item.panel() == TitlePanel.SERVERS && !Minecraft.getInstance().allowsMultiplayer();
	}

	/** The 0-1 press energy for an item, decaying over 0.22s. */
	public float press(int index) {
		// Decays linearly from 1; 0.11 s after a press it is 0.5.
		return this.pressed == index ? (float) Math.max(0, 1 - (this.c.time() - this.pressedAt) / 0.22) : 0f;
	}

	/**
	 * Registers the interactive region for a row: clicking presses it then runs
	 * the action; panel rows register without the press sound.
	 */
	public void hit(int index, float x0, float y0, float x1, float y1) {
		final Item item = this.items.get(index);
		// The press is stamped before the action runs, so the action's effects see it already
		// recorded.
		this.c.hit(x0, y0, x1, y1, () -> {
			this.pressed = index;
			this.pressedAt = this.c.time();
			item.action().run();
		}, item.panel() == TitlePanel.NONE);
	}
}
