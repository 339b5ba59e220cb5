package nz.telnevio.client.util;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Blocks hidden on the client only. Each change marks the render sections around the changed
 * positions dirty so they are rebuilt.
 */
public final class BlockHider {
	/** Positions hidden by one or more callers; the value counts how many, per block. */
	private static final ConcurrentHashMap<Long, Integer> HIDDEN = new ConcurrentHashMap<>();

	private BlockHider() {
	}

	public static boolean hidden(BlockPos pos) {
		return !HIDDEN.isEmpty() && HIDDEN.containsKey(pos.asLong());
	}

	public static void hide(BlockPos pos) {
		if (add(pos)) {
			rebuild(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
		}
	}

	public static void show(BlockPos pos) {
		if (remove(pos)) {
			rebuild(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
		}
	}

	public static void hideAll(Collection<BlockPos> positions) {
		changeAll(positions, true);
	}

	public static void showAll(Collection<BlockPos> positions) {
		changeAll(positions, false);
	}

	private static void changeAll(Collection<BlockPos> positions, boolean hide) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		boolean any = false;
		// One section rebuild for the whole set, not one per block.
		for (BlockPos pos : positions) {
			if (hide ? add(pos) : remove(pos)) {
				any = true;
				minX = Math.min(minX, pos.getX());
				minY = Math.min(minY, pos.getY());
				minZ = Math.min(minZ, pos.getZ());
				maxX = Math.max(maxX, pos.getX());
				maxY = Math.max(maxY, pos.getY());
				maxZ = Math.max(maxZ, pos.getZ());
			}
		}
		if (any) {
			rebuild(minX, minY, minZ, maxX, maxY, maxZ);
		}
	}

	/**
	 * A counted hide, so overlapping callers hiding the same block do not unhide it for each other.
	 * Returns whether the block became hidden.
	 */
	private static boolean add(BlockPos pos) {
		return HIDDEN.merge(pos.asLong(), 1, Integer::sum) == 1;
	}

	/** Drops one hide count; returns whether the block is now shown again. */
	private static boolean remove(BlockPos pos) {
		long key = pos.asLong();
		boolean[] gone = {false};
		HIDDEN.computeIfPresent(key, (k, count) -> {
			if (count <= 1) {
				gone[0] = true;
				return null;
			}
			return count - 1;
		});
		return gone[0];
	}

	/** Marks dirty every section touching the changed region grown by one block, so neighbours update too. */
	private static void rebuild(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null) {
			level.setSectionRangeDirty(
				SectionPos.blockToSectionCoord(minX - 1), SectionPos.blockToSectionCoord(minY - 1),
				SectionPos.blockToSectionCoord(minZ - 1), SectionPos.blockToSectionCoord(maxX + 1),
				SectionPos.blockToSectionCoord(maxY + 1), SectionPos.blockToSectionCoord(maxZ + 1));
		}
	}
}
