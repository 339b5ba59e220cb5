package nz.telnevio.client.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Changes to the client's world that Fabric has no event for, told to whoever listens. */
public final class WorldEvents {
	/** A block at {@code position} went from one state to another. */
	@FunctionalInterface
	public interface BlockChange {
		void changed(BlockPos position, BlockState oldState, BlockState newState);
	}

	private static final List<BlockChange> BLOCK_CHANGES = new CopyOnWriteArrayList<>();

	private WorldEvents() {
	}

	public static void onBlockChanged(BlockChange listener) {
		BLOCK_CHANGES.add(listener);
	}

	/** Called by the level mixin for each block the client world changes. */
	public static void blockChanged(BlockPos position, BlockState oldState, BlockState newState) {
		if (oldState == newState) return;
		for (BlockChange listener : BLOCK_CHANGES) listener.changed(position, oldState, newState);
	}
}
