package nz.telnevio.client.modules.world;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.util.Keys;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;

/**
 * Stops right-clicks from opening the block you are looking at, so the click
 * goes to the item in your hand.
 */
public final class NoBlockInteract extends nz.telnevio.module.Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Holds sneak while your crosshair is on one of these blocks and you are "
                    + "holding a usable item, so the click goes to the item as a sneak-click "
                    + "would."));

    private final BoolSetting containers;
    private final BoolSetting doors;
    private final BoolSetting everything;

    /** Set on construction, or looked up from the module registry on first use. */
    private static volatile NoBlockInteract instance;

    public NoBlockInteract() {
        super("No Block Interact", Category.WORLD,
                "Sends right-clicks to your held item instead of the block, useful when "
                        + "throwing pearls near containers.");
        instance = this;
        containers = add(new BoolSetting("Containers", true)
                .describe("Chests, shulker boxes, barrels, hoppers, furnaces and other containers."));
        doors = add(new BoolSetting("Doors and buttons", false)
                .describe("Doors, trapdoors, gates, buttons and levers."));
        everything = add(new BoolSetting("Everything", false)
                .describe("Every block with a right-click action, including crafting tables "
                        + "and beds."));

        on(TickEvent.class, e -> tick());
    }

    /**
     * Legit mode: while the crosshair is on a filtered block and the held item is
     * not a block, hold sneak so the click is the item's sneak-click. Does nothing
     * outside legit mode, where {@link #blocks(BlockHitResult)} cancels the block
     * click itself.
     */
    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!legit.get() || mc.player == null || mc.level == null || mc.gui.screen() != null) return;
        ItemStack held = mc.player.getMainHandItem();
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !held.isEmpty() && !(held.getItem() instanceof BlockItem)
                && filtered(mc.level.getBlockState(hit.getBlockPos()))) {
            Keys.press(mc.options.keyShift, 2);
        }
    }

    /** Whether the right-click on the block hit should be kept from the block. */
    public static boolean blocks(BlockHitResult hit) {
        if (instance == null && TempleNzClient.modules() != null) {
            instance = TempleNzClient.modules().get(NoBlockInteract.class);
        }
        Minecraft mc = Minecraft.getInstance();
        if (instance == null || !instance.isEnabled()) return false;
        // Legit mode does not cancel the block click; it sneak-clicks instead (see tick()).
        if (instance.legit.get()) return false;
        if (mc.player == null || mc.level == null || mc.player.isShiftKeyDown()) return false;

        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        return instance.filtered(state);
    }

    private boolean filtered(BlockState state) {
        if (everything.get()) return true;

        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();

        if (containers.get() && (path.contains("chest") || path.contains("shulker_box")
                || path.equals("barrel") || path.equals("hopper")
                || path.contains("furnace") || path.equals("smoker")
                || path.equals("dropper") || path.equals("dispenser")
                || path.equals("brewing_stand") || path.equals("enchanting_table")
                || path.equals("anvil") || path.contains("chiseled_bookshelf"))) {
            return true;
        }
        if (doors.get() && (path.contains("door") || path.contains("gate")
                || path.contains("button") || path.equals("lever"))) {
            return true;
        }
        return false;
    }
}
