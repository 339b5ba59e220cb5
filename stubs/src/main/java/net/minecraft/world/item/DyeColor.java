// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

/** A dye, by its colour. */
public final class DyeColor {
    private final int textureDiffuseColor;

    public DyeColor(int textureDiffuseColor) {
        this.textureDiffuseColor = textureDiffuseColor;
    }

    public int getTextureDiffuseColor() { return textureDiffuseColor; }
}
