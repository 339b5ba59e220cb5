package nz.telnevio.client.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.GlassWidgets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MenuTabBar.MenuTabButton.class)
public abstract class TabStyleMixin {
    @Unique
    private static final String RENDER =
        "extractWidgetRenderState";

    @Unique
    private float temple$selected;

    @Unique
    private float temple$hover;

    @Unique
    private long temple$last;

    @Redirect(
        method = RENDER,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;" +
                "blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;" +
                "Lnet/minecraft/resources/Identifier;IIII)V"
        )
    )
    private void temple$glassTab(
        GuiGraphicsExtractor graphics,
        RenderPipeline pipeline,
        Identifier sprite,
        int x, int y, int w, int h
    ) {
        MenuTabBar.MenuTabButton self = (MenuTabBar.MenuTabButton) (Object) this;
        if (!MenuModule.glassWidgets()) {
            graphics.blitSprite(pipeline, sprite, x, y, w, h);
            return;
        }
        long now = System.nanoTime();
        float dt = this.temple$last == 0L
            ? 0f
            : Math.min(0.1f, (now - this.temple$last) / 1.0e9f);
        this.temple$last = now;
        this.temple$selected += ((self.isSelected() ? 1 : 0) - this.temple$selected)
            * Math.min(1f, dt * 4.5f);
        this.temple$hover += ((self.isHoveredOrFocused() ? 1 : 0) - this.temple$hover)
            * Math.min(1f, dt * 9.0f);
        boolean drawn = GlassWidgets.tab(
            graphics, x, y, w, h, this.temple$selected, this.temple$hover,
            Math.max(0f, Math.min(1f, self.getAlpha()))
        );
        if (!drawn) graphics.blitSprite(pipeline, sprite, x, y, w, h);
    }
}
