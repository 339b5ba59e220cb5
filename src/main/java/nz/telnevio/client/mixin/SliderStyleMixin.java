package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.GlassWidgets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSliderButton.class)
public abstract class SliderStyleMixin {
    @Shadow
    protected double value;

    @Shadow
    protected boolean canChangeValue;

    @Unique
    private float temple$grab;

    @Unique
    private float temple$warm;

    @Unique
    private double temple$shown = -1.0;

    @Unique
    private long temple$last;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void temple$glassSlider(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo cancellable) {
        if (!MenuModule.glassWidgets()) return;
        AbstractSliderButton self = (AbstractSliderButton) (Object) this;
        long now = System.nanoTime();
        float dt = this.temple$last == 0L ? 0.0F : Math.min(0.1F, (now - this.temple$last) / 1.0e9F);
        this.temple$last = now;
        this.temple$grab += ((this.canChangeValue ? 1 : 0) - this.temple$grab) * (1.0F - (float) Math.exp(-11.0F * dt));
        boolean hover = mouseX >= self.getX() && mouseX < self.getX() + self.getWidth()
            && mouseY >= self.getY() && mouseY < self.getY() + self.getHeight();
        this.temple$warm += ((hover ? 1 : 0) - this.temple$warm) * (1.0F - (float) Math.exp(-14.0F * dt));
        if (this.temple$shown < 0.0) this.temple$shown = this.value;
        this.temple$shown += (this.value - this.temple$shown) * (1.0 - Math.exp(-26.0F * dt));
        if (Math.abs(this.value - this.temple$shown) < 0.0005) this.temple$shown = this.value;
        if (GlassWidgets.slider(
            graphics, self.getX(), self.getY(), self.getWidth(), self.getHeight(),
            this.temple$shown, this.temple$warm, this.temple$grab,
            self.isActive(), Math.max(0.0F, Math.min(1.0F, self.getAlpha())), self.getMessage()
        )) cancellable.cancel();
    }
}
