package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import nz.telnevio.client.TempleNzClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenVersionMixin {
    @Unique
    private static final String RENDER =
        "extractRenderState";

    @Inject(method = RENDER, at = @At("TAIL"))
    private void temple$version(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo ci) {
        Font font = Minecraft.getInstance().font;
        String version = TempleNzClient.versionLabel();
        float scale = 0.5f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(
            graphics.guiWidth() - 2 - font.width(version) * scale,
            graphics.guiHeight() - 10 - 9 * scale - 1
        );
        graphics.pose().scale(scale, scale);
        graphics.text(font, version, 0, 0, 0x80FFFFFF, false);
        graphics.pose().popMatrix();
    }
}
