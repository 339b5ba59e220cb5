// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.util.Util;

import org.joml.Matrix4f;

/** How a render type moves its texture: the glint's slides with the clock. */
public class TextureTransform {
    /** The glint's texture matrix now, for a texture shown at {@code scale}. */
    private static Matrix4f setupGlintTexturing(float scale) {
        return new Matrix4f().translation(Util.getMillis() % 10_000L / 10_000F, 0, 0).scale(scale);
    }
}
