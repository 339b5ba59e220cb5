package nz.telnevio.client.modules.world;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;

import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.LegitAim;
import nz.telnevio.client.util.Mining;
import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Clears the path in front of you as you walk. Two things make walking awkward,
 * and this handles both: a block at head height you would walk into, and blocks
 * at foot height that form a step.
 *
 * <p>One block per tick, nearest column first.</p>
 */
public final class Flatten extends nz.telnevio.module.Module {

    private final BoolSetting headroom;

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Clears one block at a time, looking at it and breaking it with your "
                    + "crosshair and best tool."));
    private final NumberSetting width = add(new NumberSetting("Width", 1, 1, 3, 1, " b")
            .describe("Width of the path to clear."));
    private final NumberSetting reach = add(new NumberSetting("Ahead", 1, 1, 3, 1, " b")
            .describe("How many blocks ahead of you to clear."));
    private final BoolSetting feet = add(new BoolSetting("Clear footing", true)
            .describe("Breaks the step you would have to climb."));

    public Flatten() {
        super("Flatten", Category.WORLD,
                "Clears uneven ground and blocks at head height in front of you as you walk.");
        headroom = add(new BoolSetting("Clear headroom", true)
                .describe("Breaks the block at head height you would walk into."));
        on(TickEvent.class, e -> tick());
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();

        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gameMode == null
                || Motion.wishDirection(player).lengthSqr() < 1.0E-6) {
            return;
        }

        // Snap the yaw to a grid step along each horizontal axis.
        float yaw = (float) Math.toRadians(player.getYRot());
        int facingX = Math.round(-(float) Math.sin(yaw));
        int facingZ = Math.round((float) Math.cos(yaw));
        if (facingX == 0 && facingZ == 0) return;

        BlockPos feetPos = player.blockPosition();
        int span = width.getInt();

        // Widthwise offsets centre the path on the player: a 3-wide path spans
        // 1 one way and 1 the other.
        int from = -((span - 1) / 2);
        int to = span / 2;
        int range = reach.getInt();

        // Nearest column first so you are never walking into an unbroken wall.
        for (int depth = 1; depth <= range; depth++) {
            BlockPos column = feetPos.offset(facingX * depth, 0, facingZ * depth);
            for (int side = from; side <= to; side++) {
                // Sideways offset, perpendicular to the walking direction.
                BlockPos spot = column.offset(facingZ * side, 0, -facingX * side);
                if (feet.get() && breakBlock(mc, spot)) return;
                if (headroom.get() && breakBlock(mc, spot.above())) return;
            }
        }
    }

    /** @return true if it broke or started breaking something. */
    private boolean breakBlock(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(mc.level, pos) < 0 || !state.getFluidState().isEmpty()) {
            return false;
        }
        if (legit.get()) return LegitAim.mine(mc.player, pos, 35) != LegitAim.Step.CANNOT;
        Mining.dig(mc, pos, Direction.UP);
        Players.swing(mc.player, InteractionHand.MAIN_HAND);
        return true;
    }
}
