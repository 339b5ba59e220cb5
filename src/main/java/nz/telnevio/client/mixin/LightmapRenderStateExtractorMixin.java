package nz.telnevio.client.mixin;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.render.Fullbright;
import nz.telnevio.client.modules.render.Xray;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public abstract class LightmapRenderStateExtractorMixin {
    private static boolean temple$fullbright() {
        Fullbright fb = TempleNzClient.modules() == null ? null : TempleNzClient.modules().get(Fullbright.class);
        return (fb != null && fb.isEnabled()) || Xray.active();
    }

    @Inject(method = "extract", at = @At("TAIL"))
    private void templenz$fullbright(LightmapRenderState state, float gamma, CallbackInfo ci) {
        boolean force = Fullbright.consumeRefresh();
        if (temple$fullbright()) {
            state.nightVisionEffectIntensity = 1.0F;
            state.nightVisionColor = LightmapRenderStateExtractor.WHITE;
            state.needsUpdate = true;
        } else if (force) state.needsUpdate = true;
    }
}
