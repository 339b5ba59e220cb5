// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The textures registered under their names. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    /** Registers the texture, closing any other one under that name. */
    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public @Nullable DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    /** Removes and closes the texture under that name. */
    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
