// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.render;

/** The textures a GUI element samples. */
public final class TextureSetup {
    private static final TextureSetup NONE = new TextureSetup();

    private TextureSetup() {
    }

    public static TextureSetup noTexture() {
        return NONE;
    }
}
