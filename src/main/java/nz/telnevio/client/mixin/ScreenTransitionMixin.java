package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.ScreenTransition;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenTransitionMixin {
    @Unique private float temple$progress = 1.0F;

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"))
    private void temple$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen screen = (Screen) (Object) this;
        // Transitions only play outside a world.
        boolean inMenu = Minecraft.getInstance().level == null;
        temple$progress = inMenu && MenuModule.transitions()
            ? ScreenTransition.progress(screen, MenuModule.transitionMillis()) : 1.0F;
        if (temple$progress >= 1.0F) return;

        float cx = graphics.guiWidth() / 2.0F;
        float cy = graphics.guiHeight() / 2.0F;
        float scale = 0.975F + 0.025F * temple$progress;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        pose.translate(-cx, -cy);
        // Slide down by up to 12px while the transition runs.
        pose.translate(0.0F, (1.0F - temple$progress) * 12.0F);
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"))
    private void temple$end(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (temple$progress >= 1.0F) return;
        graphics.pose().popMatrix();
        // Tinted veil that fades out as the transition progresses.
        int alpha = Math.round((1.0F - temple$progress) * 46.0F);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | 0xE9B949);
    }
}
