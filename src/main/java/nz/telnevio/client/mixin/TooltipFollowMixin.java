package nz.telnevio.client.mixin;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.modules.client.MenuModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphicsExtractor.class)
public abstract class TooltipFollowMixin {
    @Unique
    private static float temple$lagX;

    @Unique
    private static float temple$lagY;

    @Unique
    private static long temple$last;

    @Unique
    private static boolean temple$seeded;

    @Unique
    private static final String INTERNAL =
        "setTooltipForNextFrameInternal(Lnet/minecraft/client/gui/Font;Ljava/util/List;IILnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;Lnet/minecraft/resources/Identifier;Z)V";

    @ModifyVariable(
        method = INTERNAL,
        at = @At("HEAD"),
        ordinal = 0,
        argsOnly = true
    )
    private int temple$lagX(
        int mouseX, Font font, List<ClientTooltipComponent> components,
        int forcedX, int forcedY, ClientTooltipPositioner positioner,
        Identifier background, boolean focused
    ) {
        if (!MenuModule.styledTooltips()) return mouseX;
        temple$advance(forcedX, forcedY);
        return Math.round(temple$lagX);
    }

    @ModifyVariable(
        method = INTERNAL,
        at = @At("HEAD"),
        ordinal = 1,
        argsOnly = true
    )
    private int temple$lagY(
        int mouseY, Font font, List<ClientTooltipComponent> components,
        int forcedX, int forcedY, ClientTooltipPositioner positioner,
        Identifier background, boolean focused
    ) {
        return MenuModule.styledTooltips()
            ? Math.round(temple$lagY)
            : mouseY;
    }

    @Unique
    private static void temple$advance(int x, int y) {
        long now = System.nanoTime();
        float dt = temple$last == 0L
            ? 0.0F
            : Math.min(0.1F, (now - temple$last) / 1.0e9F);
        boolean gap = temple$last == 0L || now - temple$last > 150_000_000L;
        temple$last = now;

        if (!temple$seeded || gap
            || Math.abs(x - temple$lagX) > 220.0F
            || Math.abs(y - temple$lagY) > 160.0F) {
            temple$lagX = x;
            temple$lagY = y;
            temple$seeded = true;
            return;
        }
        float blend = 1.0F - (float) Math.exp(-6.5F * dt);
        temple$lagX += (x - temple$lagX) * blend;
        temple$lagY += (y - temple$lagY) * blend;
    }
}
