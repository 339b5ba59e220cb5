// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jspecify.annotations.Nullable;

/** Collects what is to be drawn, in order. */
public interface OrderedSubmitNodeCollector {
    <S> void submitModel(Model<S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
                         int tint, @Nullable TextureAtlasSprite shellSprite, int outlineColor);
}
