/*
 * Adds previews to item tooltips while the module is enabled and, if the Shift option is on, while
 * Shift is held. Each tick, a copy of the open ender chest's slots is stored in ender, and image
 * later reads it. The tooltip event inserts a food line into the text list. image turns a shulker
 * box, an ender chest or a filled map into a data record. The callback registered in the
 * constructor turns that record into a client component that draws the grid or the map.
 */
package nz.telnevio.client.modules.render;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.event.TickEvent;
import nz.telnevio.event.TooltipEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Tooltip previews:
 * <ul>
 *   <li>shulker boxes show their contents as an item grid;</li>
 *   <li>the ender chest shows what you last had in it;</li>
 *   <li>filled maps show their image;</li>
 *   <li>and any item with a {@code minecraft:food} component gets its
 *       hunger and saturation listed under its name.</li>
 * </ul>
 *
 * {@link #image} supplies the picture previews. {@link #hideContainerText}
 * tells callers whether the shulker preview is on, so the plain-text list it
 * replaces can be hidden.
 */
public final class BetterTooltips extends nz.telnevio.module.Module {
    private final BoolSetting shulkers = add(new BoolSetting("Shulker preview", true)
            .describe("Shows a shulker box's contents as an item grid, tinted to match the box."));
    private final BoolSetting enderChest = add(new BoolSetting("Ender chest preview", true)
            .describe("Shows what was in your ender chest the last time you opened it."));
    private final BoolSetting maps = add(new BoolSetting("Map preview", true)
            .describe("Shows the map image for filled maps."));
    /**
     * Percent of the base map size. It is divided by 100 into MapData's scale, so 150 gives 1.5
     * and a 144 px preview.
     */
    private final NumberSetting mapSize = add(new NumberSetting("Map size", 100, 50, 200, 10, "%")
            .describe("Size of the map preview.").visibleWhen(maps::get));
    private final BoolSetting food = add(new BoolSetting("Food values", true)
            .describe("Hunger and saturation restored by food."));
    private final BoolSetting shiftOnly = add(new BoolSetting("Only while holding Shift", false)
            .describe("Only shows previews while Shift is held."));

    /** Last contents of the ender chest, by slot. */
    private java.util.List<net.minecraft.world.item.ItemStack> ender;

    public BetterTooltips() {
        super("Better Tooltips", Category.RENDER,
                "Adds previews to item tooltips: shulker box contents, your ender chest, filled maps and food values.");

        // Runs every tick but only stores anything while the ender chest screen is open, so the
        // snapshot outlives the screen.
        on(TickEvent.class, event -> rememberEnderChest());

        // Food is text, so it extends an existing tooltip rather than replacing
        // it. Placed right under the item's name, where it is expected.
        on(TooltipEvent.class, event -> {
            // Only item-stack tooltips get a food line, and the line list must accept insertion.
            if (event.stack() instanceof ItemStack s) {
                foodLine(s, lines(event));
            }
        });

        // Registered by the constructor, so each new instance adds another callback. For any other
        // tooltip data it returns null, and no component is built from that data.
        net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback.EVENT
                .register(data -> {
                    if (data instanceof ContainerData c) return new ContainerClient(c);
                    if (data instanceof MapData m) return new MapClient(m);
                    return null;
                });
    }

    /**
     * The cast is unchecked, so callers must pass a mutable list that holds only Component values.
     */
    private static java.util.List<Component> lines(TooltipEvent<?, ?> event) {
        return (java.util.List<Component>) event.lines();
    }

    /**
     * Read on every tooltip call, so pressing or releasing Shift takes effect on the next tooltip.
     */
    private boolean showing() {
        return isEnabled() && (!shiftOnly.get() || net.minecraft.client.Minecraft.getInstance().hasShiftDown());
    }

    // -- extension points ----------------------------------------------------

    /** The picture for {@code stack}, if a preview is wanted. */
    public static java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> image(ItemStack stack) {
        BetterTooltips me = TempleNzClient.module(BetterTooltips.class);
        // No module instance, previews off or an empty stack all return no picture.
        if (me == null || !me.showing() || stack.isEmpty()) return java.util.Optional.empty();

        if (me.shulkers.get() && stack.getItem() instanceof net.minecraft.world.item.BlockItem item
                && item.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock box) {
            var contents = stack.get(net.minecraft.core.component.DataComponents.CONTAINER);
            // A box with no container component, or with only empty slots, gets no preview and
            // keeps its normal tooltip.
            if (contents == null || contents.nonEmptyItemCopyStream().findAny().isEmpty()) {
                return java.util.Optional.empty();
            }
            // Padded to 27 so the grid always has a full three rows, whatever copyInto fills.
            net.minecraft.core.NonNullList<ItemStack> items =
                    net.minecraft.core.NonNullList.withSize(27, ItemStack.EMPTY);
            contents.copyInto(items);
            // An undyed box has no colour and gets a fixed tint. A dyed box's colour loses its
            // alpha byte, because ContainerClient adds its own.
            int tint = box.getColor() == null ? 0x8b5e9a : (box.getColor().getTextureDiffuseColor() & 0xffffff);
            return java.util.Optional.of(new ContainerData(new java.util.ArrayList<>(items), tint));
        }

        // ender stays null until an ender chest screen has been seen, so there is no preview
        // before then. The list is shared, not copied, but ticks only replace it and never change
        // it in place.
        if (me.enderChest.get() && stack.is(net.minecraft.world.item.Items.ENDER_CHEST) && me.ender != null) {
            return java.util.Optional.of(new ContainerData(me.ender, 0x1f5c4e));
        }

        if (me.maps.get() && stack.is(net.minecraft.world.item.Items.FILLED_MAP)) {
            var id = stack.get(net.minecraft.core.component.DataComponents.MAP_ID);
            // A filled map with no MAP_ID falls through and gets no preview.
            if (id != null) return java.util.Optional.of(new MapData(id, me.mapSize.getFloat() / 100f));
        }

        return java.util.Optional.empty();
    }

    /** True when shulker previews are on and showing, whatever the stack, so a container's text list is hidden. */
    public static boolean hideContainerText() {
        BetterTooltips me = TempleNzClient.module(BetterTooltips.class);
        // Ignores the stack, so a container's text list is hidden whenever shulker previews are
        // active.
        return me != null && me.showing() && me.shulkers.get();
    }

    // -- food ----------------------------------------------------------------

    private void foodLine(ItemStack stack, java.util.List<Component> lines) {
        if (!food.get()) return;
        FoodProperties props = stack.get(DataComponents.FOOD);
        if (props == null) return;

        // Right under the name, before any other description.
        lines.add(Math.min(1, lines.size()), Component
                .literal(props.nutrition() + " hunger  ·  "
                        + String.format(java.util.Locale.ROOT, "%.1f", props.saturation()) + " saturation")
                .withStyle(ChatFormatting.GOLD));
    }

    // -- ender chest ---------------------------------------------------------

    private void rememberEnderChest() {
        var screen = net.minecraft.client.Minecraft.getInstance().gui.screen();
        // Only chest-menu container screens count. The translation key of the title tells the
        // ender chest apart from other chests.
        if (!(screen instanceof net.minecraft.client.gui.screens.inventory.ContainerScreen gui)
                || !(gui.getMenu() instanceof net.minecraft.world.inventory.ChestMenu menu)) return;
        if (!(gui.getTitle().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t)
                || !t.getKey().equals("container.enderchest")) return;

        java.util.List<ItemStack> copy = new java.util.ArrayList<>();
        // The first 27 slots are the chest, and the player inventory follows. Each stack is copied
        // so that later changes in the menu leave the snapshot as it is.
        for (int i = 0; i < 27 && i < menu.slots.size(); i++) {
            copy.add(menu.slots.get(i).getItem().copy());
        }
        // The list is swapped whole, so a ContainerData built earlier keeps the list it was given.
        ender = copy;
    }

    // -- components ----------------------------------------------------------

    /** Carries the data; converted to pixels on the client. */
    private record ContainerData(java.util.List<ItemStack> items, int tint)
            implements net.minecraft.world.inventory.tooltip.TooltipComponent {}

    private static final class ContainerClient
            implements net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent {
        private final ContainerData data;

        ContainerClient(ContainerData data) { this.data = data; }

        /**
         * Three rows of 18 px plus 4 px of padding give 58 px. Nine 18 px columns give 162 px.
         */
        @Override public int getHeight(net.minecraft.client.gui.Font font) { return 3 * 18 + 4; }
        @Override public int getWidth(net.minecraft.client.gui.Font font) { return 9 * 18; }

        @Override
        public void extractImage(net.minecraft.client.gui.Font font, int x, int y, int w, int h,
                                 net.minecraft.client.gui.GuiGraphicsExtractor g) {
            // Alpha 0x38 is ORed onto the tint's RGB. This assumes the tint carries no alpha bits,
            // which image ensures.
            int plate = 0x38000000 | data.tint();
            for (int i = 0; i < 27; i++) {
                // Slot i sits in column i%9 and row i/9. For example, i=10 draws at x+18 and y+20.
                int px = x + (i % 9) * 18;
                int py = y + 2 + (i / 9) * 18;

                // A tinted plate, so the grid reads as belonging to the box.
                g.fill(px + 1, py + 1, px + 17, py + 17, plate);

                // A list shorter than 27 draws plain plates for the missing slots.
                ItemStack stack = i < data.items().size() ? data.items().get(i) : ItemStack.EMPTY;
                if (!stack.isEmpty()) {
                    g.item(stack, px + 1, py + 1);
                    g.itemDecorations(font, stack, px + 1, py + 1);
                }
            }
        }
    }

    /** Carries the data; converted to pixels on the client. */
    private record MapData(net.minecraft.world.level.saveddata.maps.MapId id, float scale)
            implements net.minecraft.world.inventory.tooltip.TooltipComponent {}

    private static final class MapClient
            implements net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent {
        private final MapData data;
        private final net.minecraft.client.renderer.state.MapRenderState state =
                new net.minecraft.client.renderer.state.MapRenderState();

        MapClient(MapData data) { this.data = data; }

        /**
         * 96 px at 100%. So 50% gives 48 px and 200% gives 192 px.
         */
        private int size() { return Math.round(96 * data.scale()); }

        @Override public int getHeight(net.minecraft.client.gui.Font font) { return size() + 4; }
        @Override public int getWidth(net.minecraft.client.gui.Font font) { return size(); }

        @Override
        public void extractImage(net.minecraft.client.gui.Font font, int x, int y, int w, int h,
                                 net.minecraft.client.gui.GuiGraphicsExtractor g) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // With no level or no saved map data, nothing is drawn, but the size from getHeight
            // and getWidth is still taken up.
            if (mc.level == null) return;
            net.minecraft.world.level.saveddata.maps.MapItemSavedData map =
                    net.minecraft.world.item.MapItem.getSavedData(data.id(), mc.level);
            if (map == null) return;

            // One MapRenderState per component is filled again on every draw.
            mc.getMapRenderer().extractRenderState(data.id(), map, state);

            // The map is drawn at 128x128 and scaled to the preview size.
            org.joml.Matrix3x2fStack pose = g.pose();
            // Push and pop keep the translate and scale from reaching later tooltip drawing.
            pose.pushMatrix();
            pose.translate(x, y + 2);
            // Scales the 128 px map down to the preview size. At 100% this is 96/128, which is
            // 0.75.
            float s = size() / 128f;
            pose.scale(s, s);
            g.map(state);
            pose.popMatrix();
        }
    }
}
