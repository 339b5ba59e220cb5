package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.modules.render.BetterTooltips;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemStack.class)
public abstract class TooltipImageMixin {
    // Better Tooltips' shulker, ender chest and map previews, where it gives one.
    @ModifyReturnValue(method = "getTooltipImage", at = @At("RETURN"))
    private Optional<TooltipComponent> temple$preview(Optional<TooltipComponent> image) {
        return BetterTooltips.image((ItemStack) (Object) this).or(() -> image);
    }
}
