/*
 * Passes every scrolling widget label through Fonts.widget by swapping the message argument as
 * extractScrollingStringOverContents begins.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.render.Fonts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Restyles scrolling widget labels with the client's widget font. */
@Mixin(AbstractWidget.class)
public abstract class WidgetFontMixin {
    /**
     * argsOnly limits the swap to the method's own Component parameter, never a local.
     */
    @ModifyVariable(method = "extractScrollingStringOverContents", at = @At("HEAD"), argsOnly = true)
    private Component temple$interLabel(Component message) {
        return Fonts.widget(message, false);
    }
}
