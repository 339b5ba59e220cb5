package nz.telnevio.client.modules.client;

import java.util.List;

import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * The look of the menus: their size, backdrop scene, glass widgets, tooltips, scrolling, transitions
 * and sounds. The screens and mixins read it through the static accessors, which answer off (and a
 * null theme) until the module exists.
 */
public final class MenuModule extends Module {
    private static volatile MenuModule instance;

    private final NumberSetting scale = add(new NumberSetting("Scale", 0.65, 0.4, 1.0, 0.05, "x")
            .describe("Size of the Temple.nz menus."));
    private final ModeSetting theme = add(new ModeSetting("Scene", List.of("Temple", "Default"), "Temple")
            .describe("The backdrop behind menus outside a world. Default keeps Minecraft's panorama."));
    private final BoolSetting sceneHighQuality = add(new BoolSetting("High quality scene", true)
            .describe("Renders the menu scene at full quality. Turn off on slow machines."));
    private final BoolSetting templeTitle = add(new BoolSetting("Temple title screen", true)
            .describe("Replaces Minecraft's title screen with the Temple.nz one."));
    private final BoolSetting themedSettings = add(new BoolSetting("Themed options", true)
            .describe("Opens the Temple.nz options screen in place of Minecraft's."));
    private final BoolSetting uncappedMenus = add(new BoolSetting("Uncapped menu FPS", false)
            .describe("Lets menus run at the full frame rate instead of Minecraft's menu limit."));

    private final BoolSetting glassWidgets;
    private final BoolSetting glassButtons;
    private final BoolSetting styledTooltips;
    private final BoolSetting smoothScrolling;
    private final BoolSetting transitions;
    private final NumberSetting transitionMillis;
    private final NumberSetting soundVolume;

    public MenuModule() {
        super("Menu", Category.CLIENT, "How the menus look, move and sound.", true);
        group("Widgets");
        glassWidgets = add(new BoolSetting("Glass widgets", true).describe("Draws sliders, tabs and lists as glass."));
        glassButtons = add(new BoolSetting("Glass buttons", true).describe("Draws buttons as glass with a ripple on click."));
        styledTooltips = add(new BoolSetting("Styled tooltips", true).describe("Draws tooltips as panels that follow the pointer."));
        smoothScrolling = add(new BoolSetting("Smooth scrolling", true).describe("Eases lists to where you scroll."));
        group("Motion");
        transitions = add(new BoolSetting("Transitions", true).describe("Fades between screens and eases toasts."));
        transitionMillis = add(new NumberSetting("Transition time", 250, 50, 1000, 10, " ms")
                .describe("How long a screen transition takes.").visibleWhen(transitions::get));
        soundVolume = add(new NumberSetting("Sound volume", 50, 0, 100, 5, "%").describe("Volume of menu sounds. 0 mutes them."));
        instance = this;
    }

    /** The menu scale, 0.65 being the normal size. */
    public double scale() { return scale.get(); }

    public boolean glassButtons() { return glassButtons.get(); }

    /** The backdrop scene's name, {@code "Default"} for Minecraft's own; null before the module exists. */
    public static String theme() { MenuModule m = instance; return m == null ? null : m.theme.get(); }

    /** Moves on to the next backdrop scene. */
    public static void swapScene() {
        MenuModule m = instance;
        if (m != null) m.theme.set(m.theme.options().get((m.theme.index() + 1) % m.theme.options().size()));
    }

    public static boolean sceneHighQuality() { MenuModule m = instance; return m != null && m.sceneHighQuality.get(); }
    public static boolean templeTitle() { MenuModule m = instance; return m != null && m.templeTitle.get(); }
    public static boolean themedSettings() { MenuModule m = instance; return m != null && m.themedSettings.get(); }
    public static boolean uncappedMenus() { MenuModule m = instance; return m != null && m.uncappedMenus.get(); }
    public static boolean glassWidgets() { MenuModule m = instance; return m != null && m.glassWidgets.get(); }
    public static boolean styledTooltips() { MenuModule m = instance; return m != null && m.styledTooltips.get(); }
    public static boolean smoothScrolling() { MenuModule m = instance; return m != null && m.smoothScrolling.get(); }
    public static boolean transitions() { MenuModule m = instance; return m != null && m.transitions.get(); }
    public static float transitionMillis() { MenuModule m = instance; return m == null ? 250f : m.transitionMillis.getFloat(); }

    /** Menu sound volume, 0 to 1; 0 (muted) before the module exists. */
    public static float soundVolume() { MenuModule m = instance; return m == null ? 0f : m.soundVolume.getFloat() / 100f; }
}
