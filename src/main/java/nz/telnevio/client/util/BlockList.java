package nz.telnevio.client.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Turns block-name specs ("diamond_ore, deepslate *") and block id lists into block sets.
 *
 * <p>{@link #of(String)} memoises by the raw string and {@link #of(Collection)} by content, so
 * reading the same setting repeatedly does not rebuild the set.
 */
public final class BlockList {
	private String parsedFrom;
	private Set<Block> blocks = Set.of();
	private Collection<String> parsedIds;

	/** The cached set for resolved block ids; unknown ids are skipped. */
	public Set<Block> of(Collection<String> ids) {
		if (!ids.equals(parsedIds)) {
			Set<Block> result = Collections.newSetFromMap(new IdentityHashMap<>());
			for (String id : ids) {
				BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(id)).ifPresent(result::add);
			}
			blocks = Collections.unmodifiableSet(result);
			parsedIds = List.copyOf(ids);
			parsedFrom = null;
		}
		return blocks;
	}

	/** The cached set for {@code spec}; null is an empty spec. */
	public Set<Block> of(String spec) {
		String key = spec == null ? "" : spec;
		if (!key.equals(parsedFrom)) {
			blocks = parse(key);
			parsedFrom = key;
			parsedIds = null;
		}
		return blocks;
	}

	/**
	 * Every block matching any entry of the comma-separated {@code spec}; {@code *} matches any run of
	 * id characters, spaces become underscores, and entries without a namespace match the path only.
	 */
	public static Set<Block> parse(String spec) {
		Set<Block> result = Collections.newSetFromMap(new IdentityHashMap<>());
		for (String entry : spec.split(",")) {
			String pattern = entry.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
			if (pattern.isEmpty()) continue;
			boolean namespaced = pattern.contains(":");
			Pattern regex = Pattern.compile(Arrays.stream(pattern.split("\\*", -1))
				.map(Pattern::quote)
				.collect(Collectors.joining("[a-z0-9_./:-]*")));
			for (Block block : BuiltInRegistries.BLOCK) {
				Identifier id = BuiltInRegistries.BLOCK.getKey(block);
				if (regex.matcher(namespaced ? id.toString() : id.getPath()).matches()) {
					result.add(block);
				}
			}
		}
		return Collections.unmodifiableSet(result);
	}
}
