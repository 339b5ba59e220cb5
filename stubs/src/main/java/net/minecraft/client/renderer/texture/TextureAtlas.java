// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

/**
 * Sprites stitched into one texture. The stand-in has no sprite art to stitch, so its texture is a
 * single blank cell and every sprite covers all of it.
 */
public class TextureAtlas {
    private final Identifier location;
    private GpuTextureView textureView;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public GpuTextureView getTextureView() {
        if (textureView == null) {
            GpuTexture texture = RenderSystem.getDevice().createTexture(location::toString, 5, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
            textureView = RenderSystem.getDevice().createTextureView(texture);
        }
        return textureView;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return new TextureAtlasSprite(name, 0.0F, 0.0F, 1.0F, 1.0F);
    }
}
