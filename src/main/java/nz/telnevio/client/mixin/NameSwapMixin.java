package nz.telnevio.client.mixin;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import nz.telnevio.client.render.SwappedSink;
import nz.telnevio.ui.TextSwap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StringDecomposer.class)
public abstract class NameSwapMixin {
    // Streamer Mode's "Hide my name": text naming the player is fed as shown, each character at its
    // place in the original, through a sink that is not swapped again.
    @Inject(method = "iterateFormatted(Ljava/lang/String;ILnet/minecraft/network/chat/Style;Lnet/minecraft/network/chat/Style;Lnet/minecraft/util/FormattedCharSink;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void temple$swapName(String text, int skip, Style style, Style resetStyle, FormattedCharSink sink,
            CallbackInfoReturnable<Boolean> cir) {
        TextSwap swap = SwappedSink.wanted(text, sink);
        if (swap != null) cir.setReturnValue(StringDecomposer.iterateFormatted(swap.text(), skip, style, resetStyle, SwappedSink.forward(swap, sink)));
    }
}
