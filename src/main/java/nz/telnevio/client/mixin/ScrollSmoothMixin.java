package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;

import nz.telnevio.client.modules.client.MenuModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Scrolling moves a target that the scroll amount glides toward. mouseScrolled moves the target, extractScrollbar settles the bar.
@Mixin(AbstractScrollArea.class)
public abstract class ScrollSmoothMixin {

    @Shadow private boolean scrolling;
    @Shadow protected abstract double scrollRate();

    @Unique private double temple$target;
    @Unique private boolean temple$hasTarget;
    @Unique private long temple$last;

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void temple$scroll(double mx, double my, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        if (!MenuModule.smoothScrolling()) return;
        AbstractScrollArea bar = (AbstractScrollArea) (Object) this;
        int max = bar.maxScrollAmount();
        if (max <= 0) return;
        if (!temple$hasTarget) { temple$target = bar.scrollAmount(); temple$hasTarget = true; }
        temple$target = Math.max(0.0, Math.min(max, temple$target - dy * scrollRate()));
        temple$last = System.nanoTime();
        cir.setReturnValue(true);
    }

    @Inject(method = "extractScrollbar", at = @At("HEAD"))
    private void temple$glide(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        AbstractScrollArea bar = (AbstractScrollArea) (Object) this;
        if (!MenuModule.smoothScrolling() || !temple$hasTarget) return;
        double y = bar.scrollAmount();
        if (scrolling) { temple$target = y; return; } // Dragging moves it directly.
        temple$target = Math.max(0.0, Math.min(bar.maxScrollAmount(), temple$target));
        long now = System.nanoTime();
        float dt = temple$last == 0 ? 0.0F : Math.min(0.1F, (now - temple$last) / 1.0E9F);
        temple$last = now;
        double diff = temple$target - y;
        if (Math.abs(diff) < 0.25) { bar.setScrollAmount(temple$target); temple$hasTarget = false; return; }
        bar.setScrollAmount(y + diff * (1.0 - Math.exp(-18.0F * dt)));
    }
}
