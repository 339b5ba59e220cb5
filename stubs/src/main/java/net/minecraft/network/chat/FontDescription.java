// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font text is drawn in. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from the resources under this name. */
    record Resource(Identifier id) implements FontDescription { }
}
