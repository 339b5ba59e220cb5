// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.dimension;

/** The shape of a dimension: a roof or not, and how tall it is. */
public record DimensionType(boolean hasCeiling, boolean hasSkyLight, int logicalHeight) {
}
