package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.gui.TempleOptionsScreen;
import nz.telnevio.client.gui.TempleTitleScreen;
import nz.telnevio.client.modules.client.MenuModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public abstract class TitleScreenSwapMixin {
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen temple$swapTitle(Screen screen) {
        if (screen != null && screen.getClass() == TitleScreen.class && MenuModule.templeTitle()) {
            return new TempleTitleScreen();
        }
        if (screen instanceof TempleTitleScreen && TempleNzClient.modules() != null
            && !MenuModule.templeTitle()) {
            return new TitleScreen();
        }
        if (screen != null && screen.getClass() == OptionsScreen.class
            && MenuModule.themedSettings()) {
            Screen back = ((OptionsScreen) screen).getLastScreen();
            return new TempleOptionsScreen(back, Minecraft.getInstance().level != null);
        }
        return screen;
    }
}
