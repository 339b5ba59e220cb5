package nz.telnevio.client.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import nz.telnevio.client.modules.render.Esp;
import nz.telnevio.client.modules.render.ItemESP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class EntityOutlineMixin {
    // A non-zero outline colour is what makes the game draw an entity's glow outline; the hooks give RGB, so it is made opaque.
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void temple$outline(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        Esp esp = Esp.instance();
        if (esp != null && esp.glows(entity)) state.outlineColor = 0xFF000000 | esp.outlineColor(entity);
        else if (ItemESP.glows(entity)) state.outlineColor = 0xFF000000 | ItemESP.outlineColor(entity);
    }
}
