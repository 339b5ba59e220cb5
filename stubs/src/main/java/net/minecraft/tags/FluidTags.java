// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** Fluid tags, by name. */
public final class FluidTags {
    public static final Identifier WATER = Identifier.withDefaultNamespace("water");

    private FluidTags() { }
}
