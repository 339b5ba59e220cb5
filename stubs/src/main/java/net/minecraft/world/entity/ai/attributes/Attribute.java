// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity.ai.attributes;

/** A named number an entity has, with its default. */
public record Attribute(String name, double defaultValue) {
}
