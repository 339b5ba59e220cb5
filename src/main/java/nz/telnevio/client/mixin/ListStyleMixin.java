package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.GlassWidgets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces the vanilla list background with the glass one while glass widgets are on.
@Mixin(AbstractSelectionList.class)
public abstract class ListStyleMixin {

    @Inject(method = "extractListBackground", at = @At("HEAD"), cancellable = true)
    private void temple$listBackground(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (!MenuModule.glassWidgets()) return;
        AbstractSelectionList<?> list = (AbstractSelectionList<?>) (Object) this;
        GlassWidgets.listBackground(graphics, list.getX(), list.getY(), list.getRight(), list.getBottom());
        ci.cancel();
    }
}
