// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

/** The fluid in a block: none, or a named fluid, source or flowing. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, false);

    private final Identifier fluid;
    private final boolean source;

    public FluidState(Identifier fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean isEmpty() { return fluid == null; }
    public boolean isSource() { return source; }
    public boolean is(Identifier tag) { return fluid != null && fluid.equals(tag); }
}
