package nz.telnevio.client.modules.render;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nz.telnevio.client.util.BlockCatalog;
import nz.telnevio.client.util.BlockList;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;

/**
 * X-ray: hides every block except the ones you ask for, so buried ores and chests read clearly
 * through the ground.
 *
 * <p>The list is per block. The defaults are ores, spawners, containers and a few blocks that
 * signal a structure.
 */
public final class Xray extends Module {

    /** Read by the chunk compiler off the main thread, so kept in volatile statics. */
    private static volatile boolean active;
    /**
     * Always replaced with a whole new set, never changed in place, so a reader sees one complete
     * list.
     */
    private static volatile Set<Block> shown = Set.of();
    private static volatile boolean fluids;

    /**
     * An {@link EntitySelection}, so the blocks are picked from a list with their icons. The default
     * is given as block name patterns.
     */
    private final EntitySelection blocks = add(BlockCatalog.selection("Blocks",
                    "*_ore, ancient_debris, spawner, chest, trapped_chest, ender_chest, "
                            + "*shulker_box, obsidian, crying_obsidian, bedrock")
            .describe("The blocks that stay visible. Pick them from the list, with their icons."));

    private final BoolSetting showFluids = add(new BoolSetting("Show water and lava", true)
            .describe("Keeps water and lava visible, so you can see where lava is before you dig into it."));

    /** Turns the selection behind {@link #blocks} into blocks. */
    private final BlockList list = new BlockList();

    public Xray() {
        super("Xray", Category.RENDER, "Hides every block except the ones you choose, and lights "
                                       + "everything, so ores and the like stand out through the ground.");
        blocks.addListener(this::apply);
        showFluids.addListener(this::apply);
    }

    @Override
    protected void onEnable() {
        // shown and fluids are written before active. A thread that reads active as true therefore
        // also sees the new list.
        shown = list.of(blocks.get());
        fluids = showFluids.get();
        active = true;
        rebuild();
    }

    @Override
    protected void onDisable() {
        // Culling is switched off before the rebuild, so the rebuilt meshes include every block
        // again.
        active = false;
        rebuild();
    }

    /** Re-published on every edit, so the compiler is never left culling what no longer applies. */
    private void apply() {
        shown = list.of(blocks.get());
        fluids = showFluids.get();
        active = isEnabled();
        if (isEnabled()) rebuild();
    }

    /** Whether {@code state} should be left out of the mesh. */
    public static boolean hides(BlockState state) {
        // Air is never reported, whatever the list holds.
        if (!active || state.isAir()) return false;
        if (shown.contains(state.getBlock())) return false;
        // States carrying a fluid stay visible when water and lava are shown.
        return !fluids || state.getFluidState().isEmpty();
    }

    /** Whether anything is being culled. */
    public static boolean active() {
        return active;
    }

    private static void rebuild() {
        Fullbright.requestRefresh();
        Minecraft mc = Minecraft.getInstance();
        // allChanged runs later on the client thread and is skipped when no level is loaded.
        mc.execute(() -> {
            if (mc.level != null) mc.levelExtractor.allChanged();
        });
    }
}
