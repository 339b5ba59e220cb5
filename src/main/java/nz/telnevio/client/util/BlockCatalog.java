package nz.telnevio.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import nz.telnevio.setting.EntitySelection;

/** Blocks known to the running game, for block lists and block-valued selections. */
public final class BlockCatalog {
	/** Built once on first use. */
	private static List<EntityCatalog.Entry> entries;

	private BlockCatalog() {
	}

	/** Every block except the air variants, sorted by display name. */
	public static synchronized List<EntityCatalog.Entry> entries() {
		if (entries == null) {
			List<EntityCatalog.Entry> list = new ArrayList<>();
			for (Block block : BuiltInRegistries.BLOCK) {
				if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR) continue;
				String id = BuiltInRegistries.BLOCK.getKey(block).toString();
				list.add(new EntityCatalog.Entry(id, block.getName().getString(),
					block.asItem() == Items.AIR ? "no item" : "block"));
			}
			list.sort(Comparator.comparing(EntityCatalog.Entry::name));
			entries = List.copyOf(list);
		}
		return entries;
	}

	/** The block's item form, or empty for unknown ids and blocks without one. */
	public static ItemStack icon(String id) {
		Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(id));
		return block.isEmpty() || block.get().asItem() == Items.AIR
			? ItemStack.EMPTY
			: ItemCatalog.stack(BuiltInRegistries.ITEM.getKey(block.get().asItem()).toString());
	}

	/** Expands a {@link BlockList} spec to block ids. */
	public static Collection<String> matching(String spec) {
		List<String> ids = new ArrayList<>();
		for (Block block : BlockList.parse(spec)) {
			ids.add(BuiltInRegistries.BLOCK.getKey(block).toString());
		}
		return ids;
	}

	/** A selection over blocks, starting from the blocks matching {@code defaults}. */
	public static EntitySelection selection(String name, String defaults) {
		EntitySelection value = new EntitySelection(name, List.of()).blocks(BlockCatalog::matching);
		value.trySet(defaults);
		return new EntitySelection(name, value.get()).blocks(BlockCatalog::matching);
	}
}
