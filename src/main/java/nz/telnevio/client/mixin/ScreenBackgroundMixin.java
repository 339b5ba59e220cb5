package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.render.GlassButtons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenBackgroundMixin {
    @Inject(method = "extractBackground", at = @At("RETURN"))
    private void temple$placeGlass(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (GlassButtons.enabled() && TempleNzClient.glass() != null) TempleNzClient.glass().placeLayer(graphics);
    }
}
