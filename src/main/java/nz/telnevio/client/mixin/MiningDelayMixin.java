package nz.telnevio.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import nz.telnevio.client.modules.world.SpeedMine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MiningDelayMixin {
    @Shadow private int destroyDelay;
    @Shadow private float destroyProgress;
    @Shadow private boolean isDestroying;
    @Shadow private BlockPos destroyBlockPos;
    @Shadow @Final private Minecraft minecraft;

    // Once progress reaches the threshold, push it so the next tick completes the break.
    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void temple$breakEarly(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        float threshold = SpeedMine.breakThreshold();
        if (threshold >= 1.0F || !isDestroying || destroyBlockPos == null || !destroyBlockPos.equals(pos)) return;
        if (minecraft.player == null || minecraft.level == null) return;
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) return;
        float perTick = state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (perTick <= 0.0F) return;
        if (destroyProgress + perTick >= threshold)
            destroyProgress = Math.max(destroyProgress, 1.0F - perTick + 0.0001F);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void temple$noDelay(CallbackInfo ci) {
        if (SpeedMine.removesDelay()) destroyDelay = 0;
    }
}
