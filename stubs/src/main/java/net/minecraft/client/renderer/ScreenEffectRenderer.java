// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Draws effects over the whole screen, such as an item's activation. */
public class ScreenEffectRenderer {
    /** The flames over the view while the player burns; the stand-in has no fire art and draws nothing. */
    public void renderFire(PoseStack pose, SubmitNodeCollector collector, TextureAtlasSprite sprite) {
    }

    /** The activated item at full size over the view; the stand-in has no item art and draws nothing more. */
    public void renderItemActivationAnimation(PlayerRenderState state, PoseStack pose, float partialTick,
                                              SubmitNodeCollector collector) {
        if (state.itemActivation == null) return;
        pose.scale(1.0F, 1.0F, 1.0F);
    }
}
