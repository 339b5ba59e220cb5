// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** The icon of a server or world: an image uploaded under its own texture name. */
public class FaviconTexture implements AutoCloseable {
    private final Identifier textureLocation;
    private NativeImage image;

    private FaviconTexture(Identifier textureLocation) {
        this.textureLocation = textureLocation;
    }

    public static FaviconTexture forServer(TextureManager textures, String address) {
        return new FaviconTexture(Identifier.fromNamespaceAndPath("minecraft",
            "servers/" + Integer.toHexString(address.hashCode()) + "/icon"));
    }

    public static FaviconTexture forWorld(TextureManager textures, String levelId) {
        return new FaviconTexture(Identifier.fromNamespaceAndPath("minecraft",
            "worlds/" + Integer.toHexString(levelId.hashCode()) + "/icon"));
    }

    public void upload(NativeImage image) {
        this.image = image;
    }

    public void clear() {
        image = null;
    }

    public Identifier textureLocation() {
        return textureLocation;
    }

    @Override
    public void close() {
        clear();
    }
}
