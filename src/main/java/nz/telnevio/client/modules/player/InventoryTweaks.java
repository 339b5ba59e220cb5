/*
 * Adds container shortcuts and moves items by clicking slots on the player's behalf. Steal, dump
 * and sort each start as a Job that is stored in one shared slot, together with the container id
 * it was started in, an optional closing action and a tick countdown. pump runs the stored job one
 * step at a time, on every tick and once straight away when the job starts. It drops the job when
 * the open container changes, and otherwise keeps stepping until the job reports it has nothing
 * left to do. The drag, sort and drop helpers are read by other code through active().
 */
package nz.telnevio.client.modules.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.mixin.ContainerScreenAccessor;
import nz.telnevio.client.util.LegitInv;
import nz.telnevio.event.ScreenInitEvent;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Container helpers: Steal, Dump and Sort buttons on chests, shulkers, barrels,
 * hoppers and dispensers, auto steal/dump on open, shift-drag moving, middle-click
 * sorting, drop protection and XCarry.
 *
 * The timed actions are driven by jobs that are stepped each tick and dropped as
 * soon as the container they were started in is no longer open.
 *
 * {@linkplain #legit Legit mode} makes every automatic click wait for
 * {@link LegitInv}, and turns XCarry off.
 */
public final class InventoryTweaks extends Module {
    private final BoolSetting legit =
            add(new BoolSetting("Legit", false)
                    .describe("Automatic clicks (steal, dump, sort, shift-drag) use uneven delays, and XCarry is turned "
                            + "off since vanilla does not allow keeping items in the crafting grid."));
    private final BoolSetting buttons = add(new BoolSetting("Container buttons", true)
            .describe("Adds Steal, Dump and Sort buttons beside chests, shulkers, barrels, hoppers and dispensers."));
    private final BoolSetting autoSteal = add(new BoolSetting("Auto steal", false)
            .describe("Takes everything out of a container when you open it."));
    private final BoolSetting autoDump = add(new BoolSetting("Auto dump", false)
            .describe("Moves your inventory into a container when you open it.").visibleWhen(() -> !autoSteal.get()));
    private final BoolSetting closeAfter = add(new BoolSetting("Close when done", false)
            .describe("Closes the container after an auto steal or dump.").visibleWhen(() -> autoSteal.get() || autoDump.get()));
    private final BoolSetting dumpHotbar = add(new BoolSetting("Dump hotbar", false)
            .describe("Includes your hotbar when dumping. Off keeps your hotbar items."));
    private final NumberSetting delay = add(new NumberSetting("Click delay", 1, 0, 10, 1, " ticks")
            .describe("Ticks between item moves. 0 moves everything at once; raise it if a server kicks you for clicking too fast."));

    // The settings below start a new group.
    {
        group();
    }

    private final BoolSetting shiftDrag = add(new BoolSetting("Shift-drag move", true)
            .describe("Hold Shift and drag across slots to move every stack you pass over."));
    private final BoolSetting middleSort = add(new BoolSetting("Middle-click sort", true)
            .describe("Middle-click a slot to sort that container, your inventory or your hotbar. "
                    + "(In creative, middle-click still picks blocks.)"));
    private final BoolSetting protect = add(new BoolSetting("Protect valuables", true)
            .describe("Prevents dropping totems, shulker boxes, elytra, netherite, enchanted gear and similar items "
                    + "with Q or by clicking outside the inventory."));
    private final BoolSetting xcarry = add(new BoolSetting("XCarry", false)
            .describe("Items in your 2x2 crafting grid stay there when you close your inventory, giving you four extra "
                    + "slots. The server is not told the inventory was closed."));

    /** The sort order: filled slots first, grouped by id, then name, then largest stack. */
    private static final Comparator<ItemStack> ORDER =
            Comparator.<ItemStack>comparingInt(stack -> stack.isEmpty() ? 1 : 0)
                    .thenComparingInt(stack -> stack.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(stack.getItem()))
                    .thenComparing(stack -> stack.isEmpty() ? "" : stack.getHoverName().getString())
                    .thenComparingInt(stack -> -stack.getCount());

    /**
     * The running job, if any; starting another job replaces it.
     */
    private Job job;
    /**
     * Runs once when the job finishes normally, such as closing the container; it is cleared
     * without running when the job is dropped.
     */
    private Runnable after;
    /**
     * The containerId the job was started in; pump compares it with the open menu on every step.
     */
    private int jobContainer = -1;
    /**
     * Ticks still to skip before the next step.
     */
    private int wait;
    /**
     * The last containerId that auto steal or dump was handled for, so each container triggers the
     * automatic action at most once.
     */
    private int autoHandled = -1;

    public InventoryTweaks() {
        super("Inventory Tweaks", Category.PLAYER,
                "Steal, dump and sort buttons for containers, shift-drag moving, middle-click sorting, drop protection "
                        + "and XCarry.");
        // Delay and XCarry have no effect in legit mode, so they are hidden while it is on.
        hideWhenLegit(legit, delay, xcarry);
        // Each tick advances whatever job is running.
        on(TickEvent.class, event -> pump());
        on(ScreenInitEvent.class, event -> {
            if (event.screen() instanceof Screen screen) {
                onScreen(screen);
            }
        });
    }

    /** This module if it is enabled, otherwise null. */
    public static InventoryTweaks active() {
        // Returns null both when the module is missing and when it is disabled, so callers need
        // only a single null check.
        InventoryTweaks tweaks = TempleNzClient.module(InventoryTweaks.class);
        return tweaks != null && tweaks.isEnabled() ? tweaks : null;
    }

    public boolean shiftDrag() {
        return shiftDrag.get();
    }

    public boolean middleSort() {
        return middleSort.get();
    }

    public boolean protect() {
        return protect.get();
    }

    /** Legit mode keeps XCarry off, since vanilla clears the crafting grid on close. */
    public boolean xcarry() {
        // Both settings are checked on each call, so turning legit mode on switches XCarry off
        // straight away even if its own setting is still on.
        return xcarry.get() && !legit.get();
    }

    /** Whether a stack is precious enough never to drop on an accidental key press. */
    public static boolean valuable(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Any enchanted stack counts, whatever its item.
        if (stack.isEnchanted()) {
            return true;
        }
        // Only the registry path is compared, so the namespace is ignored. For example,
        // "netherite_sword" matches the prefix and "red_shulker_box" matches the suffix.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.equals("totem_of_undying")
                || path.equals("elytra")
                || path.equals("enchanted_golden_apple")
                || path.equals("nether_star")
                || path.equals("beacon")
                || path.equals("dragon_egg")
                || path.equals("heavy_core")
                || path.endsWith("shulker_box")
                || path.startsWith("netherite_");
    }

    /**
     * Barrels also open a ChestMenu, so they are covered by the first check.
     */
    private static boolean storage(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu
                || menu instanceof DispenserMenu;
    }

    private void onScreen(Screen screen) {
        // Other screens, such as furnaces or the player's own inventory, get no buttons and no
        // automatic actions.
        if (!(screen instanceof AbstractContainerScreen<?> container) || !storage(container.getMenu())) {
            return;
        }
        AbstractContainerMenu menu = container.getMenu();
        if (buttons.get()) {
            ContainerScreenAccessor accessor = (ContainerScreenAccessor) container;
            int width = 50;
            // The buttons sit 4 pixels to the right of the GUI. If they would run past the screen
            // edge they move to the left side instead. For example, with leftPos 100, imageWidth
            // 176 and a screen width of 300, x becomes 280, and 280 + 50 > 300, so x becomes 100 -
            // 50 - 4 = 46.
            int x = accessor.temple$leftPos() + accessor.temple$imageWidth() + 4;
            if (x + width > screen.width) {
                x = accessor.temple$leftPos() - width - 4;
            }
            int y = accessor.temple$topPos() + 4;
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            // The three buttons are 16 pixels high and spaced 20 pixels apart.
            widgets.add(Button.builder(Component.literal("Steal"), button -> steal(menu, false))
                    .bounds(x, y, width, 16)
                    .tooltip(Tooltip.create(Component.literal("Move everything into your inventory")))
                    .build());
            widgets.add(Button.builder(Component.literal("Dump"), button -> dump(menu, false))
                    .bounds(x, y + 20, width, 16)
                    .tooltip(Tooltip.create(Component.literal("Move your inventory into this container")))
                    .build());
            widgets.add(Button.builder(Component.literal("Sort"), button -> sortContainer(menu))
                    .bounds(x, y + 40, width, 16)
                    .tooltip(Tooltip.create(Component.literal("Sort this container")))
                    .build());
        }
        // Keyed by containerId, so initialising the screen again for the same menu does not start
        // a second automatic steal or dump.
        if (menu.containerId != autoHandled) {
            autoHandled = menu.containerId;
            // Steal takes precedence, so when both automatic options are on, only steal runs.
            if (autoSteal.get()) {
                steal(menu, closeAfter.get());
            } else if (autoDump.get()) {
                dump(menu, closeAfter.get());
            }
        }
    }

    private void steal(AbstractContainerMenu menu, boolean close) {
        start(menu, move(true), close);
    }

    private void dump(AbstractContainerMenu menu, boolean close) {
        start(menu, move(false), close);
    }

    /**
     * Sorts the region of the first slot that does not belong to the player inventory, which is
     * the container's own grid.
     */
    private void sortContainer(AbstractContainerMenu menu) {
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Inventory)) {
                sort(menu, slot);
                return;
            }
        }
    }

    /** Sorts the region the given slot belongs to; false when it is too small or the cursor holds an item. */
    public boolean sort(AbstractContainerMenu menu, Slot slot) {
        List<Integer> region = region(menu, slot);
        // Regions with fewer than 5 slots are left alone, as are armour slots, whose region is
        // empty. Sorting is also refused while the cursor holds an item, because the swap clicks
        // would mix that item in. A hopper, with exactly 5 slots, can still be sorted.
        if (region.size() < 5 || !menu.getCarried().isEmpty()) {
            return false;
        }
        start(menu, sortJob(region), false);
        return true;
    }

    private void start(AbstractContainerMenu menu, Job next, boolean close) {
        Minecraft minecraft = Minecraft.getInstance();
        // Replaces any job that is still running, so only one container action runs at a time.
        job = next;
        jobContainer = menu.containerId;
        wait = 0;
        after = close ? () -> {
            if (minecraft.player != null) {
                minecraft.player.closeContainer();
            }
        } : null;
        // Runs the first step at once rather than waiting for the next tick.
        pump();
    }

    private void pump() {
        if (job == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Ends the job without running the close action when the player, the game mode or the open
        // container is no longer the one the job started in.
        if (minecraft.player == null || minecraft.gameMode == null
                || minecraft.player.containerMenu.containerId != jobContainer) {
            job = null;
            after = null;
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // In legit mode, exactly one step runs each time LegitInv reports it is ready, and the
        // click delay setting is ignored.
        if (legit.get()) {
            if (!LegitInv.ready()) {
                return;
            }
            if (!job.step(minecraft, minecraft.player.containerMenu)) {
                job = null;
                Runnable finish = after;
                after = null;
                if (finish != null) {
                    finish.run();
                }
                return;
            }
            // Reported only after a step that returned true, since a finished job made no click.
            LegitInv.clicked();
            return;
        }
        int ticks = delay.getInt();
        // A delay of 0 runs up to 512 steps in one call, which is usually enough to finish the
        // whole job at once.
        int steps = ticks == 0 ? 512 : 1;
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        while (steps-- > 0) {
            if (!job.step(minecraft, menu)) {
                job = null;
                Runnable finish = after;
                after = null;
                if (finish != null) {
                    finish.run();
                }
                return;
            }
        }
        // The step just taken counts as one of the delay ticks. With a delay of 3, wait becomes 2,
        // so two ticks are skipped and the next step runs on the third. With a delay of 0, wait
        // becomes -1, which behaves like 0.
        wait = ticks - 1;
    }

    private Job move(boolean fromContainer) {
        // Holds the menu slot indexes already clicked. Each slot is quick-moved at most once, so a
        // stack that cannot fully move is not clicked again forever.
        Set<Integer> moved = new HashSet<>();
        return (minecraft, menu) -> {
            for (Slot slot : menu.slots) {
                boolean player = slot.container instanceof Inventory;
                // Stealing skips player slots and dumping skips container slots. Empty slots and
                // slots already handled are skipped in both cases.
                if (player == fromContainer || !slot.hasItem() || moved.contains(slot.index)) {
                    continue;
                }
                // Player inventory slots 36 and up (armour and offhand) are never dumped. Hotbar
                // slots 0–8 are dumped only when the hotbar option is on.
                if (player && (slot.getContainerSlot() >= 36
                        || !dumpHotbar.get() && slot.getContainerSlot() < 9)) {
                    continue;
                }
                moved.add(slot.index);
                click(minecraft, menu, slot.index, ContainerInput.QUICK_MOVE);
                return true;
            }
            // Returns false once no slot qualifies, which tells pump the job is done.
            return false;
        };
    }

    /** Selection sort by swapping stacks, one swap per step; stops after 400 steps or when the cursor is not empty. */
    private Job sortJob(List<Integer> region) {
        // Held in an array so the lambda can update it between steps.
        int[] tries = {0};
        return (minecraft, menu) -> {
            if (++tries[0] > 400 || !menu.getCarried().isEmpty()) {
                return false;
            }
            // Each step scans from the start of the region against the current slot contents. It
            // fixes only the first position that does not hold its smallest remaining stack, then
            // returns.
            for (int i = 0; i < region.size(); i++) {
                int best = i;
                for (int j = i + 1; j < region.size(); j++) {
                    if (ORDER.compare(menu.slots.get(region.get(j)).getItem(),
                            menu.slots.get(region.get(best)).getItem()) < 0) {
                        best = j;
                    }
                }
                if (best == i) {
                    continue;
                }
                int a = region.get(best);
                int b = region.get(i);
                // Swaps with up to three pickup clicks. The first picks up stack a, and the second
                // puts it on slot b, picking up b's stack in exchange. If that leaves something on
                // the cursor, the third puts it into a. For example, [B, empty, A] becomes [A,
                // empty, B] and then [A, B, empty], and the third step finds nothing to move and
                // returns false.
                click(minecraft, menu, a, ContainerInput.PICKUP);
                click(minecraft, menu, b, ContainerInput.PICKUP);
                if (!menu.getCarried().isEmpty()) {
                    click(minecraft, menu, a, ContainerInput.PICKUP);
                }
                return true;
            }
            return false;
        };
    }

    /**
     * Returns menu slot indexes, not container slot numbers. Player inventory slots are split into
     * hotbar (0–8) and main inventory (9–35), so a sort stays on one side. Armour and offhand
     * slots produce an empty list.
     */
    private static List<Integer> region(AbstractContainerMenu menu, Slot slot) {
        List<Integer> indexes = new ArrayList<>();
        boolean player = slot.container instanceof Inventory;
        int containerSlot = slot.getContainerSlot();
        if (player && containerSlot >= 36) {
            return indexes;
        }
        boolean hotbar = player && containerSlot < 9;
        for (Slot other : menu.slots) {
            if (other.container != slot.container) {
                continue;
            }
            if (player && (other.getContainerSlot() >= 36 || other.getContainerSlot() < 9 != hotbar)) {
                continue;
            }
            indexes.add(other.index);
        }
        return indexes;
    }

    private static void click(Minecraft minecraft, AbstractContainerMenu menu, int slot, ContainerInput input) {
        // Sends the click through the game mode with mouse button 0, so each move goes through the
        // normal container click path.
        minecraft.gameMode.handleContainerInput(menu.containerId, slot, 0, input, minecraft.player);
    }

    @Override
    protected void onDisable() {
        // Clears the job and its close action so nothing continues or closes the container after
        // the module is switched off.
        job = null;
        after = null;
    }

    /**
     * One unit of work per call. A step returns true after making a click and false when nothing
     * is left, which ends the job.
     */
    private interface Job {
        boolean step(Minecraft minecraft, AbstractContainerMenu menu);
    }
}
