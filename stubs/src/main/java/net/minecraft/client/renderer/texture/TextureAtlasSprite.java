// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A named region of an atlas, in texture coordinates. */
public record TextureAtlasSprite(Identifier name, float u0, float v0, float u1, float v1) {
    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
