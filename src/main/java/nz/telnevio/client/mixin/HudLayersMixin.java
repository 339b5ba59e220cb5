/*
 * Intercepts parts of the in-game HUD drawing: sprite blits in the crosshair and hotbar methods,
 * plus the vignette, texture overlay and portal overlay methods. Sprite calls are wrapped and told
 * apart by path, so only the crosshair and the hotbar selection box are changed and every other
 * sprite goes to the original call. The selection box is moved by a push, translate and pop around
 * the unchanged blit. The three overlay hooks cancel at HEAD when Clean View says so.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.modules.render.CleanView;
import nz.telnevio.client.modules.render.Crosshair;
import nz.telnevio.client.modules.render.SmoothHotbar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class HudLayersMixin {
    /**
     * The descriptor of blitSprite taking a pipeline, a sprite id and four ints. Both wraps target
     * it, so if that signature changes, neither matches.
     */
    private static final String BLIT_SPRITE =
        "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V";

    // The crosshair sprite is drawn by the module instead; other sprites (the attack indicator) stay.
    @WrapOperation(method = "extractCrosshair", at = @At(value = "INVOKE", target = BLIT_SPRITE))
    private void temple$crosshair(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int width, int height, Operation<Void> original) {
        Crosshair crosshair = Crosshair.active();
        // With no active Crosshair module the vanilla sprite is drawn. Otherwise the module gets
        // the same arguments and draws in its place.
        if (crosshair != null && sprite.getPath().equals("hud/crosshair")) crosshair.draw(graphics, pipeline, sprite, x, y, width, height);
        else original.call(graphics, pipeline, sprite, x, y, width, height);
    }

    // The selection box is shifted from its slot to the glide's position.
    @WrapOperation(method = "extractItemHotbar", at = @At(value = "INVOKE", target = BLIT_SPRITE))
    private void temple$glideSelection(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int width, int height, Operation<Void> original) {
        SmoothHotbar bar = SmoothHotbar.active();
        // With no SmoothHotbar, or for any sprite but the selection box, the blit runs unchanged.
        if (bar == null || !sprite.getPath().equals("hud/hotbar_selection")) {
            original.call(graphics, pipeline, sprite, x, y, width, height);
            return;
        }
        graphics.pose().pushMatrix();
        // Translating by bar.x(x) - x draws the sprite at bar.x(x): for a slot at x 100 and a
        // glide at 112, it shifts 12 to the right.
        graphics.pose().translate(bar.x(x) - x, 0);
        original.call(graphics, pipeline, sprite, x, y, width, height);
        // Popping restores the pose, so later hotbar sprites are not shifted.
        graphics.pose().popMatrix();
    }

    @Inject(method = "extractVignette", at = @At("HEAD"), cancellable = true)
    private void temple$noVignette(CallbackInfo ci) {
        if (CleanView.noVignette()) ci.cancel();
    }

    @Inject(method = "extractTextureOverlay", at = @At("HEAD"), cancellable = true)
    private void temple$noPumpkin(GuiGraphicsExtractor graphics, Identifier texture, float alpha, CallbackInfo ci) {
        // Only the pumpkin blur texture is skipped; other textures drawn through this method still
        // appear.
        if (CleanView.noPumpkin() && texture.getPath().equals("textures/misc/pumpkinblur.png")) ci.cancel();
    }

    @Inject(method = "extractPortalOverlay", at = @At("HEAD"), cancellable = true)
    private void temple$noPortal(CallbackInfo ci) {
        // Cancelled at HEAD, so no portal overlay is drawn this frame.
        if (CleanView.noPortal()) ci.cancel();
    }
}
