// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's actions on the level: attacks hurt, block use places, mining breaks, item use
 * starts eating or drawing. Each action is also written to {@link #actions}, in order.
 */
public class MultiPlayerGameMode {
    private static final int EAT_TICKS = 32;

    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private int destroyDelay;
    private float destroyProgress;
    private boolean isDestroying;
    private BlockPos destroyBlockPos = new BlockPos(0, Integer.MIN_VALUE, 0);
    /** What was done, as "attack 12", "destroy 1 64 2" and so on. */
    public final List<String> actions = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
        if (minecraft.player != null) minecraft.player.getAbilities().instabuild = mode == GameType.CREATIVE;
    }

    public boolean canHurtPlayer() { return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE; }

    /** One tick: a finished eat is swallowed. */
    public void tick() {
        LocalPlayer player = minecraft.player;
        if (player == null || !player.isUsingItem() || player.getTicksUsingItem() < EAT_TICKS) return;
        ItemStack food = player.getUseItem();
        FoodProperties props = food.get(DataComponents.FOOD);
        if (props == null) return;
        player.getFoodData().eat(props);
        food.setCount(food.getCount() - 1);
        player.stopUsingItem();
        actions.add("eat " + food.getItem());
    }

    public void attack(Player player, Entity target) {
        actions.add("attack " + target.getId());
        if (target instanceof LivingEntity living) {
            float charge = player.getAttackStrengthScale(0.5F);
            living.hurt((float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + charge * charge * 0.8F));
        }
        player.resetAttackStrengthTicker();
    }

    /** Starts using the held item when it is eaten or drawn. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        actions.add("use " + hand);
        ItemStack stack = player.getItemInHand(hand);
        if (stack.has(DataComponents.FOOD) || stack.getItem() instanceof BowItem || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof CrossbowItem || stack.is(Items.SHIELD)) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public void releaseUsingItem(Player player) {
        actions.add("release");
        player.stopUsingItem();
    }

    /** Places the held block against the clicked face (or into the clicked block when it can be replaced). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos clicked = hit.getBlockPos();
        actions.add("useOn " + clicked.getX() + " " + clicked.getY() + " " + clicked.getZ() + " " + hit.getDirection());
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        ClientLevel level = minecraft.level;
        BlockPos at = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hit.getDirection());
        if (!level.getBlockState(at).canBeReplaced()) return InteractionResult.FAIL;
        level.setBlock(at, item.getBlock().defaultBlockState());
        if (!player.isCreative()) stack.setCount(stack.getCount() - 1);
        return InteractionResult.SUCCESS;
    }

    /** Starts mining {@code pos}; in creative, or for a block with no hardness, it breaks at once. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        actions.add("startDestroy " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        BlockState state = minecraft.level.getBlockState(pos);
        if (localPlayerMode == GameType.CREATIVE || state.getDestroySpeed(minecraft.level, pos) == 0) {
            destroyBlock(pos);
            destroyDelay = 5;
            return true;
        }
        isDestroying = true;
        destroyBlockPos = pos.immutable();
        destroyProgress = 0;
        return true;
    }

    /** One tick of mining {@code pos}: progress by the held tool's speed over the hardness; breaks at 1. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = minecraft.level.getBlockState(pos);
        float hardness = state.getDestroySpeed(minecraft.level, pos);
        if (state.isAir() || hardness < 0) {
            isDestroying = false;
            return false;
        }
        destroyProgress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1) {
            isDestroying = false;
            destroyProgress = 0;
            destroyDelay = 5;
            destroyBlock(pos);
        }
        return true;
    }

    /** Breaks {@code pos}: the block becomes air. */
    public boolean destroyBlock(BlockPos pos) {
        ClientLevel level = minecraft.level;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        actions.add("destroy " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        level.addDestroyBlockEffect(pos, state);
        level.setBlock(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        actions.add("click " + containerId + " " + slotId + " " + button + " " + input);
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, input, player);
    }

    /** Drops one of the selected stack, or all of it. */
    public void dropItem(LocalPlayer player, boolean dropStack) {
        actions.add("drop " + dropStack);
        ItemStack stack = player.getMainHandItem();
        if (dropStack || stack.getCount() <= 1) player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
        else stack.setCount(stack.getCount() - 1);
    }
}
