package nz.telnevio.client.mixin;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import nz.telnevio.client.modules.render.Xray;
import nz.telnevio.client.util.BlockHider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSectionRegion.class)
public abstract class SectionRegionHideMixin {
    @Shadow
    public abstract LevelLightEngine getLightEngine();

    @Unique
    private static boolean temple$hidden(BlockPos pos) {
        return BlockHider.hidden(pos);
    }

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void temple$hideAnimating(BlockPos pos, CallbackInfoReturnable<BlockState> cancellable) {
        if (temple$hidden(pos)) cancellable.setReturnValue(Blocks.AIR.defaultBlockState());
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        LayerLightEventListener listener = this.getLightEngine().getLayerListener(layer);
        if (!temple$hidden(pos)) return listener.getLightValue(pos);
        int best = 0;
        for (Direction direction : Direction.values()) {
            int neighbour = listener.getLightValue(pos.relative(direction));
            best = Math.max(best, layer == LightLayer.SKY && direction == Direction.UP ? neighbour : neighbour - 1);
        }
        return Math.max(0, best);
    }

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void temple$xray(BlockPos pos, CallbackInfoReturnable<BlockState> cancellable) {
        if (Xray.hides(cancellable.getReturnValue())) cancellable.setReturnValue(Blocks.AIR.defaultBlockState());
    }
}
