/*
 * Moves the whole chat vertically by wrapping its render-state extraction in a pushed, translated
 * pose, and tells ChatAnimations each time a line is added. The HEAD hook pushes and the RETURN
 * hook pops. The two must stay paired, or the pose stack would be left unbalanced for whatever
 * draws after the chat.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.hud.HudOverlay;
import nz.telnevio.client.modules.render.ChatAnimations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatSlideMixin {
    /**
     * Runs after the game has stored a message added through this single-component overload.
     */
    @Inject(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("TAIL"))
    private void temple$lineAdded(Component message, CallbackInfo ci) {
        ChatAnimations.line();
    }

    // The chat is lifted above the bottom-left HUD, and the newest line slides up from below.
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void temple$shift(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        ChatAnimations slide = ChatAnimations.active();
        graphics.pose().pushMatrix();
        // The net shift is the slide offset minus the HUD lift, so with no animation only the lift
        // applies: a lift of 20 moves the chat 20 up.
        graphics.pose().translate(0, (slide == null ? 0 : slide.offset()) - HudOverlay.chatLift(graphics.guiHeight()));
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void temple$unshift(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        // This pop balances the single push made at HEAD.
        graphics.pose().popMatrix();
    }
}
