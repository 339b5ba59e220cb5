package nz.telnevio.event;

import java.util.List;

/** Posted while an item's tooltip is built; handlers may add to the mutable {@code lines}. */
public record TooltipEvent<S, L>(S stack, List<L> lines) {}
