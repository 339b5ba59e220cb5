package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.MenuScene;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class MenuSceneMixin {

    // The menu key on the title screen opens the client menu and consumes the press.
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void temple$openMenu(KeyEvent input, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof TitleScreen && TempleNzClient.isMenuKey(input) && TempleNzClient.openMenu((Screen) (Object) this))
            cir.setReturnValue(true);
    }

    // Screens other than the title screen draw the themed scene instead of the panorama, unless the theme is Default.
    @Inject(method = "extractPanorama", at = @At("HEAD"), cancellable = true)
    private void temple$backdrop(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo ci) {
        String id = MenuModule.theme();
        boolean menu = ((Object) this).getClass() == TitleScreen.class;
        if (menu || id == null || "Default".equals(id)) return;
        Minecraft client = Minecraft.getInstance();
        double gui = client.getWindow().getGuiScale();
        MenuScene.pointer((float) (client.mouseHandler.xpos() / gui), (float) (client.mouseHandler.ypos() / gui));
        MenuScene.draw(graphics, id, graphics.guiWidth(), graphics.guiHeight());
        ci.cancel();
    }
}
