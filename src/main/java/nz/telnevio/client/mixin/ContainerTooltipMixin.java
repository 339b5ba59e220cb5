/*
 * Leaves out the plain listing of a container item's contents from its tooltip when Better
 * Tooltips asks.
 */
package nz.telnevio.client.mixin;

import net.minecraft.world.item.component.ItemContainerContents;

import nz.telnevio.client.modules.render.BetterTooltips;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemContainerContents.class)
public abstract class ContainerTooltipMixin {
    // The shulker preview shows the contents, so the plain-text list is left out.
    @Inject(method = "addToTooltip", at = @At("HEAD"), cancellable = true)
    private void temple$hideList(CallbackInfo ci) {
        // Cancelling at HEAD means addToTooltip adds none of its lines for this item.
        if (BetterTooltips.hideContainerText()) ci.cancel();
    }
}
