package nz.telnevio.client.mixin;

import com.mojang.renderpearl.frontend.FrontendRenderPass;

import nz.telnevio.client.compat.Gpu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The twin of RenderPassCloseMixin: work queued by Gpu.outsidePass waits while a pass is open.
@Mixin(FrontendRenderPass.class)
public abstract class RenderPassOpenMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void temple$opened(CallbackInfo ci) { Gpu.passOpened(); }
}
