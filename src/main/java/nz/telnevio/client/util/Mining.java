package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Progress-respecting block digging through the real start-and-continue flow of
 * {@code MultiPlayerGameMode}, so the client keeps its own break progress. Call {@link #dig} every
 * tick the block is targeted.
 */
public final class Mining {
	private Mining() {
	}

	private static BlockPos current;

	/**
	 * Progress the break on {@code pos} one step through the real {@code MultiPlayerGameMode},
	 * starting it on first sight. The caller must keep the crosshair on the block.
	 *
	 * @return the result of {@code continueDestroyBlock}, or false without a game mode or player
	 */
	public static boolean dig(Minecraft minecraft, BlockPos pos, Direction face) {
		if (minecraft.gameMode == null || minecraft.player == null) {
			return false;
		}
		if (!pos.equals(current)) {
			minecraft.gameMode.startDestroyBlock(pos, face);
			current = pos.immutable();
		}
		return minecraft.gameMode.continueDestroyBlock(pos, face);
	}

	/** Abandon the in-progress break (the next {@link #dig} call restarts cleanly). */
	public static void stop() {
		current = null;
	}
}
