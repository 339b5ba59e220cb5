package nz.telnevio.client.hud;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/** A block-info card's contents: position, icon, name, coordinates, mining line and details. */
public record BlockInfo(
        BlockPos pos, ItemStack icon, String name, String coords, String mining, boolean miningGood, String details) {}
