package nz.telnevio.client.mixin;

import net.minecraft.client.MouseHandler;

import nz.telnevio.client.modules.render.Zoom;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class ZoomScrollMixin {
    // While zoomed the wheel zooms, and the hotbar is not scrolled.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void temple$zoom(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (Zoom.scroll(yOffset)) ci.cancel();
    }
}
