package nz.telnevio.client.mixin;

import net.minecraft.client.gui.components.toasts.Toast;

import nz.telnevio.client.modules.client.MenuModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
public abstract class ToastEaseMixin {
    @Shadow
    private float visiblePortion;

    @Shadow
    private Toast.Visibility visibility;

    @Inject(method = "calculateVisiblePortion", at = @At("TAIL"))
    private void temple$ease(long gameTime, CallbackInfo ci) {
        if (!MenuModule.transitions()) return;
        float t = Math.max(0.0F, Math.min(1.0F, this.visiblePortion));
        if (this.visibility == Toast.Visibility.SHOW) {
            float u = t - 1.0F;
            this.visiblePortion = Math.min(1.06F, 1.0F + 2.2F * u * u * u + 1.4F * u * u);
        } else {
            this.visiblePortion = t * t;
        }
    }
}
