package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.GoldPanel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla tooltip background with the gold panel when styled
 * tooltips are on. A new tooltip pops in from its centre, growing with a
 * small overshoot while it fades in.
 */
@Mixin(TooltipRenderUtil.class)
public abstract class TooltipStyleMixin {

    /**
     * Start time of the current pop-in. It is reset whenever a new tooltip is detected.
     */
    private static long temple$born;
    /**
     * MIN_VALUE means no tooltip has been drawn yet, so the first call always starts a fresh
     * animation.
     */
    private static int temple$lastX = Integer.MIN_VALUE;
    private static int temple$lastY;
    private static long temple$lastFrame;

    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true)
    private static void temple$goldTooltip(GuiGraphicsExtractor gfx, int left, int top, int width, int height,
            Identifier tex, CallbackInfo ci) {
        if (!MenuModule.styledTooltips()) return; // Vanilla plates until switched on
        long now = System.nanoTime();

        // A jump in position or a gap since the last frame means a new tooltip,
        // so the pop-in animation starts over.
        if (temple$lastX == Integer.MIN_VALUE || now - temple$lastFrame > 120_000_000L
                || Math.abs(left - temple$lastX) > 120 || Math.abs(top - temple$lastY) > 90) {
            temple$born = now;
        }
        temple$lastFrame = now;
        temple$lastX = left;
        temple$lastY = top;

        // Progress over 0.38 s, clamped to 1. A second nanoTime read is used, so the first frame
        // can start slightly above zero.
        float raw = Math.min(1, (float) ((System.nanoTime() - temple$born) / 1e9) / 0.38f);
        // Ease-out cubic: at raw 0.5, k = 1 - 0.125 = 0.875.
        float k = 1 - (1 - raw) * (1 - raw) * (1 - raw);
        // Starts at 0.82 and wobbles through the sine term before settling. It is exactly 1 once
        // raw completes.
        float scale = raw >= 1 ? 1
                : 1 - 0.18f * (1 - k) + 0.10f * (float) Math.sin(k * Math.PI * 1.6) * (1 - k);
        // Starts at 0.25 so the first frame is visible, and reaches full opacity once k hits 0.75.
        float alpha = Math.min(1, 0.25f + k);
        int cx = left + width / 2, cy = top + height / 2;
        // Adds a 3 px margin on each side. For example, width 100 at scale 1 gives halfX 53.
        int halfX = Math.round((width / 2f + 3) * scale), halfY = Math.round((height / 2f + 3) * scale);
        GoldPanel.draw(gfx, cx - halfX, cy - halfY, cx + halfX, cy + halfY, alpha);
        // Cancelling stops the vanilla background from also being drawn underneath.
        ci.cancel();
    }
}
