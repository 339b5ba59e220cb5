/*
 * Scans a cube around the player's feet each tick and keeps only breakable blocks whose centres
 * lie within the range sphere, measured from the eyes. In instant mode it starts breaking every
 * such block at once. Otherwise it picks the single nearest one and mines it, either directly or
 * through crosshair aim in legit mode. Only the tick handler drives this work.
 */
package nz.telnevio.client.modules.world;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.LegitAim;
import nz.telnevio.client.util.Mining;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Breaks blocks around the player. Two approaches:
 *
 * <ul>
 *   <li><b>Instant</b> (Auto mode in creative): destroys every breakable block in
 *       range at once.</li>
 *   <li><b>Mining</b> (Auto mode in survival): a block at a time, through the
 *       regular mining path, so it takes as long as your tool says.</li>
 * </ul>
 *
 * Mining clears the nearest breakable block per tick rather than the whole
 * radius at once. Legit mode always mines.
 */
public final class Nuker extends nz.telnevio.module.Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Mines one block at a time: only blocks you can see and reach, looking "
                    + "at each and breaking it with your crosshair and best tool. No instant "
                    + "breaking."));
    private final NumberSetting range = add(new NumberSetting("Range", 4, 1, 6, 1, " b")
            .describe("Break radius."));
    private final ModeSetting mode = add(new ModeSetting("Mode",
            List.of("Auto", "Creative", "Survival"), "Auto")
            .describe("Auto uses instant breaking in creative and mining in survival."));

    public Nuker() {
        super("Nuker", Category.WORLD,
                "Breaks blocks around you. Instant in creative; mines one at a time in survival.");
        hideWhenLegit(legit, mode);
        on(TickEvent.class, e -> tick());
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gameMode == null) return;

        // Legit always disables instant breaking; otherwise Creative mode, or Auto with a creative
        // player, enables it.
        boolean instant = !legit.get() && (mode.is("Creative") || (mode.is("Auto") && player.isCreative()));

        // The cube extends r blocks on each side, and maxSq trims it to a sphere. For example, a
        // range of 4 scans 9×9×9 = 729 positions but keeps only centres within 16 squared blocks
        // of the eyes.
        int r = (int) Math.ceil(range.get());
        double maxSq = range.get() * range.get();
        BlockPos origin = player.blockPosition();

        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;

        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    Vec3 centre = Vec3.atCenterOf(pos);
                    if (!breakable(mc.level, pos)) continue;
                    if (player.getEyePosition().distanceToSqr(centre) > maxSq) continue;

                    // Instant mode never records a best block, so the nearest-block step after the
                    // loop does nothing in this mode.
                    if (instant) {
                        mc.gameMode.startDestroyBlock(pos, Direction.UP);
                        continue;
                    }

                    double d = player.getEyePosition().distanceToSqr(centre);
                    // The strict comparison keeps the first block found at equal distance, in x,
                    // then y, then z scan order. The costly visibility check only runs for a block
                    // that beats the current best.
                    if (d < bestDistance) {
                        // Legit mode can only mine what the crosshair reaches.
                        if (legit.get() && LegitAim.visiblePoint(player, pos,
                                player.blockInteractionRange()) == null) continue;
                        bestDistance = d;
                        best = pos;
                    }
                }
            }
        }

        // At most one block is mined per tick. The result of the legit mine call is ignored here.
        if (!instant && best != null) {
            if (legit.get()) LegitAim.mine(player, best, 35);
            else {
                Mining.dig(mc, best, Direction.UP);
                Players.swing(player, InteractionHand.MAIN_HAND);
            }
        }
    }

    /**
     * Rejects air, bedrock, any block holding fluid (including waterlogged blocks) and blocks with
     * negative hardness.
     */
    private static boolean breakable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (state.getBlock() == Blocks.BEDROCK) return false;
        if (!state.getFluidState().isEmpty()) return false;
        // Negative hardness means unbreakable.
        return state.getDestroySpeed(level, pos) >= 0;
    }
}
