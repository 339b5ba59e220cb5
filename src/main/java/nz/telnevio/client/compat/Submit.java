/*
 * Forwards one model draw to the ordered submit collector, retyping the model so a model written
 * for any supertype of the state type can be submitted with that state.
 */
package nz.telnevio.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jspecify.annotations.Nullable;

public final class Submit {

    private Submit() { }

    @SuppressWarnings("unchecked")
    public static <S> void model(OrderedSubmitNodeCollector into, Model<? super S> model, S state,
                                 PoseStack pose, RenderType renderType, int light, int overlay, int tint,
                                 @Nullable TextureAtlasSprite shellSprite, int outlineColor) {
        // The cast only changes the compile-time type; generics are erased, so nothing is checked
        // at runtime.
        into.submitModel((Model<S>) model, state, pose, renderType,
                light, overlay, tint, shellSprite, outlineColor);
    }
}
