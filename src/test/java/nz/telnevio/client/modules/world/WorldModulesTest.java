/*
 * Runs the world modules on a joined world. Each test edits blocks with setBlock, enables a
 * module, posts ticks, and then checks the world or the game mode's recorded actions. join()
 * caches the player and stops any mining still running; leave() clears the player, level, game
 * mode and hit result. In creative, blocks break at once; in survival, they go through the mining
 * path over several ticks.
 */
package nz.telnevio.client.modules.world;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.util.Mining;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/** The world modules on the stand-in world, enabled with no guard set, as when Free access is granted. */
class WorldModulesTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    private LocalPlayer player;

    @BeforeEach
    void join() {
        HostExample.joinWorld(mc);
        player = mc.player;
        // A dig left over from an earlier test is stopped first, so the tests start with no mining
        // in progress.
        Mining.stop();
    }

    @AfterEach
    void leave() {
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.hitResult = null;
    }

    /**
     * True when the block at the position is air, meaning it was removed or never there.
     */
    private boolean air(int x, int y, int z) {
        return mc.level.getBlockState(new BlockPos(x, y, z)).isAir();
    }

    private static BlockHitResult hit(BlockPos pos) {
        // A hit on the top face, aimed at the block's centre.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    void nukerClearsTheBlocksInRangeAtOnceInCreative() {
        mc.gameMode.setLocalMode(GameType.CREATIVE);
        // Creative breaks without mining time; bedrock at 1, 63, 0 lies within reach, so it shows
        // bedrock is skipped.
        mc.level.setBlock(new BlockPos(1, 63, 0), Blocks.BEDROCK.defaultBlockState());
        modules.register(new Nuker()).setEnabled(true);
        modules.bus().post(TickEvent.INSTANCE);
        assertTrue(air(0, 63, 0) && air(0, 63, 3) && air(-2, 63, -2));
        // Out of range from the eyes, and bedrock, stay.
        assertFalse(air(4, 63, 0));
        assertFalse(air(1, 63, 0));
    }

    @Test
    void nukerMinesTheNearestBlockOverTicksInSurvival() {
        // A pickaxe in the first hotbar slot gives survival mining a tool.
        player.getInventory().setItem(0, new ItemStack(new Item("diamond_pickaxe", new Item.Properties().tool(8))));
        modules.register(new Nuker()).setEnabled(true);
        int ticks = 0;
        // Ticks until the game mode records a destroy action, capped at 50 so a stalled miner
        // fails the test and does not loop.
        while (mc.gameMode.actions.stream().noneMatch(a -> a.startsWith("destroy")) && ticks < 50) {
            modules.bus().post(TickEvent.INSTANCE);
            ticks++;
        }
        // More than one tick proves the block was mined over time, and exactly one destroy means
        // one block per dig.
        assertTrue(ticks > 1, "mined, not broken at once");
        assertEquals(1, mc.gameMode.actions.stream().filter(a -> a.startsWith("destroy")).count());
        assertTrue(air(0, 63, 0), "the block under the feet is nearest");
    }

    @Test
    void flattenClearsTheStepAndHeadroomAhead() {
        mc.gameMode.setLocalMode(GameType.CREATIVE);
        Flatten flatten = modules.register(new Flatten());
        flatten.setEnabled(true);
        // Two stones stacked one block south, at step height and head height.
        mc.level.setBlock(new BlockPos(0, 64, 1), Blocks.STONE.defaultBlockState());
        mc.level.setBlock(new BlockPos(0, 65, 1), Blocks.STONE.defaultBlockState());

        // Standing still clears nothing.
        modules.bus().post(TickEvent.INSTANCE);
        assertFalse(air(0, 64, 1));

        // Walking south (yaw 0).
        player.input.keyPresses = new Input(true, false, false, false, false, false, false);
        for (int i = 0; i < 10; i++) modules.bus().post(TickEvent.INSTANCE);
        assertTrue(air(0, 64, 1) && air(0, 65, 1));
        // Only blocks at and above the feet are cleared; the floor at y 63 is not.
        assertFalse(air(0, 63, 1), "the floor stays");
    }

    @Test
    void speedMineSetsTheEarlyBreakAndKeepsTheArmSwinging() {
        SpeedMine speedMine = modules.register(new SpeedMine());
        // While off, the break threshold is 1.0, full progress, and the break delay is kept.
        assertEquals(1.0f, SpeedMine.breakThreshold());
        assertFalse(SpeedMine.removesDelay());

        speedMine.setEnabled(true);
        // What the mining hooks read.
        assertEquals(0.8f, SpeedMine.breakThreshold(), 1e-6);
        assertTrue(SpeedMine.removesDelay());

        mc.hitResult = hit(new BlockPos(0, 63, 1));
        mc.options.keyAttack.setDown(true);
        // The finally releases the attack key even if the tick throws, so no later test sees it
        // held.
        try {
            modules.bus().post(TickEvent.INSTANCE);
        } finally {
            mc.options.keyAttack.setDown(false);
        }
        assertTrue(player.isSwinging());
    }

    @Test
    void noBlockInteractKeepsRightClicksFromContainersOnly() {
        // The chest has a block entity and the door does not; that difference decides which one is
        // blocked by default.
        Block chest = new Block("chest", new Block.Properties().strength(2.5F, 2.5F).blockEntity());
        Block door = new Block("oak_door", new Block.Properties().strength(3.0F, 3.0F));
        BlockPos at = new BlockPos(1, 64, 1);
        NoBlockInteract noInteract = modules.register(new NoBlockInteract());
        mc.level.setBlock(at, chest.defaultBlockState());
        assertFalse(NoBlockInteract.blocks(hit(at)));

        noInteract.setEnabled(true);
        // What the block-use hook asks before the click reaches the block.
        assertTrue(NoBlockInteract.blocks(hit(at)));
        // The stone floor is no container, so a click on it still goes through.
        assertFalse(NoBlockInteract.blocks(hit(new BlockPos(0, 63, 0))));
        player.setShiftKeyDown(true);
        assertFalse(NoBlockInteract.blocks(hit(at)), "a sneak-click already goes to the item");
        player.setShiftKeyDown(false);

        mc.level.setBlock(at, door.defaultBlockState());
        assertFalse(NoBlockInteract.blocks(hit(at)));
        // The door is only blocked once Doors and buttons is on.
        TestClient.set(noInteract, "Doors and buttons", true);
        assertTrue(NoBlockInteract.blocks(hit(at)));
    }

    @Test
    void noBlockInteractLegitSneaksInsteadOfCancelling() {
        Block chest = new Block("chest", new Block.Properties().strength(2.5F, 2.5F).blockEntity());
        BlockPos at = new BlockPos(1, 64, 1);
        mc.level.setBlock(at, chest.defaultBlockState());
        NoBlockInteract noInteract = modules.register(new NoBlockInteract());
        noInteract.setEnabled(true);
        // In Legit mode, a pearl is held and the chest is targeted for one tick.
        TestClient.set(noInteract, "Legit", true);
        player.getInventory().setItem(0, new ItemStack(new Item("ender_pearl", new Item.Properties())));
        mc.hitResult = hit(at);
        modules.bus().post(TickEvent.INSTANCE);
        // In Legit mode the click is not cancelled; the module holds sneak so the use goes to the
        // held item.
        assertFalse(NoBlockInteract.blocks(hit(at)));
        assertTrue(mc.options.keyShift.isDown());
    }
}
