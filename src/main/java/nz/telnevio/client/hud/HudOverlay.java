package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.gui.SimpleScreen;
import nz.telnevio.client.gui.TempleScreen;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.GlassButtons;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.social.FriendManager;
import nz.telnevio.util.Perf;

/**
 * The HUD layer: every widget's measure/draw/spring pass, frame clock, screen gating and
 * editing-mode surface; layout (ids, rects, drag, scale, pinning) lives in the layers below.
 */
public final class HudOverlay {
    /** Top edge of the bottom-left widgets from the last frame; the chat lifts below it. */
    private static volatile float bottomLeftTop = Float.MAX_VALUE;

    private final Ui ui;
    private final HudModule settings;
    private final Notifications notifications;
    private final HudLayout layout = new HudLayout();
    private final HudContext ctx;
    private final TargetWidget target;
    private final BlockInfoWidget blockInfo;
    private final HudWidget staff;
    private final List<HudWidget> widgets = new ArrayList<>();
    private final HudHandles handles;
    private final Map<String, String> titles; // insertion order, for reset
    private final List<Spring> springs = new ArrayList<>();
    /**
     * The first frame measures from construction; the 0.5 s cap in extract() limits that gap.
     */
    private long lastNanos = System.nanoTime();

    public HudOverlay(Ui ui, ModuleManager manager, HudModule settings, Notifications notifications) {
        this.ui = ui;
        this.settings = settings;
        this.notifications = notifications;
        this.ctx = new HudContext(ui, manager, settings, layout);

        TargetWidget target = new TargetWidget(ctx);
        BlockInfoWidget blockInfo = new BlockInfoWidget(ctx);
        this.target = target;
        this.blockInfo = blockInfo;
        this.staff = null;

        // Registration order is draw order.
        widgets.add(new ModuleListWidget(ctx));
        widgets.add(target);
        widgets.add(blockInfo);
        widgets.add(new WatermarkWidget(ctx));
        widgets.add(new KeybindsWidget(ctx));
        widgets.add(new PotionsWidget(ctx));
        widgets.add(new ArmorWidget(ctx));
        widgets.add(new InfoWidget(ctx));
        widgets.add(new SpeedGraphWidget(ctx));
        widgets.add(new ElytraWidget(ctx));
        widgets.add(new EnemiesWidget(ctx, target));
        widgets.add(new MinimapWidget(ctx));

        // The ids double as layout and config keys, so a duplicate id would collapse into one
        // entry here. LinkedHashMap keeps the order of widgets.
        Map<String, String> titles = new LinkedHashMap<>();
        for (HudWidget widget : widgets) {
            titles.put(widget.id(), widget.title());
        }
        this.handles = new HudHandles(ui, layout, titles);
        this.titles = titles;
    }

    public void register() {
        // addFirst places the glass layer beneath the other HUD elements; the overlay below is
        // added last, so it draws above them.
        HudElementRegistry.addFirst(Identifier.fromNamespaceAndPath("templenz", "glass_layer"),
                layer("glass_layer", (graphics, tickCounter) -> {
            // The glass layer is placed when no screen is open, glass is disabled, chat is open,
            // or one of the client's own screens is open in a world.
            Screen screen = Minecraft.getInstance().gui.screen();
            if (screen == null || !GlassButtons.enabled()
                    || screen instanceof ChatScreen
                    || (screen instanceof TempleScreen || screen instanceof SimpleScreen)
                    && Minecraft.getInstance().level != null) {
                ui.glassRenderer().placeLayer(graphics);
            }
        }));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "overlay"),
                layer("overlay", this::extract));
    }

    /** A render layer wrapped in the profiler's named section. */
    private static HudElement layer(String name, HudElement element) {
        // The profiler section is created once per layer, not once per frame.
        Perf.Section section = Perf.section("hud:" + name);
        return (graphics, tickCounter) -> {
            long started = section.begin();
            graphics.nextStratum();
            element.extractRenderState(graphics, tickCounter);
            section.end(started);
        };
    }

    public void setTargetSource(Supplier<TargetInfo> source) {
        target.setSource(source);
    }

    public void setStaffSource(Supplier<? extends List<?>> files, BooleanSupplier live,
            BooleanSupplier absorb) {
        // The staff widget is disabled; the sources are ignored.
    }

    public void setBlockSource(Function<Boolean, BlockInfo> source) {
        blockInfo.setSource(source);
    }

    public void setEntitySource(Supplier<LivingEntity> source) {
        target.setEntitySource(source);
    }

    public void setFriends(FriendManager friends) {
        ctx.setFriends(friends);
    }

    public void setConfig(ConfigManager config) {
        layout.setConfig(config);
    }

    public void setProjection(Projection projection) {
        ctx.setProjection(projection);
    }

    public boolean press(double mouseX, double mouseY) {
        return layout.press(mouseX, mouseY);
    }

    public void drag(double mouseX, double mouseY) {
        layout.drag(mouseX, mouseY);
    }

    public void release() {
        layout.release();
    }

    public boolean scroll(double mouseX, double mouseY, double direction) {
        return layout.scroll(mouseX, mouseY, direction);
    }

    public void resize(String id, float delta) {
        layout.resize(id, delta);
    }

    public String widgetAt(double mouseX, double mouseY) {
        return layout.widgetAt(mouseX, mouseY);
    }

    public void resetLayout() {
        layout.reset(titles.keySet());
    }

    // The editing surface, queried by the screen.
    public static boolean editing() {
        // True only while a TempleScreen is open and in HUD-editing mode.
        return Minecraft.getInstance().gui.screen() instanceof TempleScreen ts && ts.isEditingHud();
    }

    /**
     * How far the chat must lift so it does not cover the bottom-left HUD:
     * the distance between the chat's default bottom edge and the lowest widget's top, saved
     * by the last frame's paint. Zero while the chat screen is open.
     */
    public static float chatLift(int guiHeight) {
        Minecraft mc = Minecraft.getInstance();
        // bottomLeftTop comes from the previous frame's paint, so the lift trails widget moves by
        // one frame.
        if (bottomLeftTop == Float.MAX_VALUE || mc.gui.screen() instanceof ChatScreen) {
            return 0f;
        }
        // Example: guiHeight 300 with widgets starting at y 250 gives 300 - 40 - 246 = 14. The
        // result is never negative.
        return Math.max(0f, guiHeight - 40 - (bottomLeftTop - 4));
    }

    // The frame: update and advance every widget, then draw them with the notifications
    // placed just before the target widget.
    private void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        long now = System.nanoTime();
        // Capping at 0.5 s keeps springs from jumping after a stall or a long pause between
        // frames.
        double dt = Math.min((now - lastNanos) / 1e9, 0.5);
        lastNanos = now;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = graphics;
        // Base scale is the percent setting times the UI factor, e.g. 100% at factor 2 gives 2.
        ctx.begin(g, deltaTracker, dt, settings.hudScale.getFloat() / 100f * UiScale.factor());

        // Update: measure, advance state, gather every spring.
        springs.clear();
        // Every widget updates and contributes springs even if it won't be drawn, so its
        // animations keep moving while hidden.
        for (HudWidget widget : widgets) {
            ctx.use(widget);
            widget.update(ctx);
            widget.springs(springs);
        }
        springs.addAll(notifications.springs());

        ctx.updateLight(mc, (float) dt);
        Spring.advance(dt, springs);
        for (HudWidget widget : widgets) {
            widget.settled();
        }

        // Draw.
        ui.begin(g);
        Screen screen = mc.gui.screen();
        // This early return also skips publishing bottomLeftTop, so chatLift keeps the last value
        // from a drawn frame.
        if (screen != null && !(screen instanceof ChatScreen) && !editing()) {
            // Behind other screens only the notifications are drawn.
            notifications.render(ui);
            return;
        }
        boolean projected = screen instanceof TempleScreen;
        ui.masking(projected);
        for (HudWidget widget : widgets) {
            if (widget == target) {
                notifications.render(ui); // above the earlier widgets, below target
            }
            // Widgets that need a player are skipped while there is none; their update and springs
            // still ran above.
            if (!widget.needsPlayer() || mc.player != null) {
                ctx.use(widget);
                if (widget.wanted(ctx)) {
                    widget.draw(ctx);
                }
            }
        }

        // Publish where the bottom-left widgets start: the chat lifts by that much.
        float chatRight = (float) (ChatComponent.getWidth(mc.options.chatWidth().get())
                * mc.options.chatScale().get()) + 8;
        bottomLeftTop = layout.topInCorner(chatRight, g.guiHeight());

        if (editing()) {
            handles.draw(g, mc);
        }
    }
}
