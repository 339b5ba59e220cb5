package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;

/** How far a render module's range setting can actually reach: no further than the world is loaded. */
public final class VisualRange {
	private VisualRange() {
	}

	/** {@code range} in blocks, capped at the effective render distance. */
	public static double of(double range) {
		// Chunks are 16 blocks; the render distance never reads below 2 chunks.
		return Math.min(range, Math.max(2, Minecraft.getInstance().options.getEffectiveRenderDistance()) * 16.0);
	}
}
