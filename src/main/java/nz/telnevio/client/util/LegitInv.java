package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * The shared click throttle for modules that work in the real inventory screens: one click budget
 * across all of them, a reaction delay for the first click, and the open-screen checks.
 */
public final class LegitInv {
	private LegitInv() {
	}

	private static long nextClick;

	/** True while the player's own (survival/creative) inventory screen is open. */
	public static boolean inventoryOpen() {
		Screen screen = Minecraft.getInstance().gui.screen();
		return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
	}

	/** True while any container screen is open (chests, ender chests, furnaces, ...). */
	public static boolean containerOpen() {
		return Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?>;
	}

	/** Whether the click delay has passed and another click may be made. */
	public static boolean ready() {
		return System.currentTimeMillis() >= nextClick;
	}

	/** A plain click landed: hold off the next one for a human click gap. */
	public static void clicked() {
		nextClick = System.currentTimeMillis() + Human.clickGapMs();
	}

	/** A click after looking around: the next one also waits a human reaction time. */
	public static void clickedAfterLooking() {
		nextClick = System.currentTimeMillis() + Human.clickGapMs() + Human.reactionMs();
	}
}
