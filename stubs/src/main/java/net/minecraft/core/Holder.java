// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.core;

/** A reference to a registered value. */
public record Holder<T>(T value) {
}
