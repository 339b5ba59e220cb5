package nz.telnevio.client.modules.client;

import java.util.List;

import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/** The HUD's settings and the shared theme colours; the HUD overlay, its widgets and {@code Theme} read them. */
public final class HudModule extends Module {

    /** Theme presets: a name, then the primary and secondary colour as hex RGB. */
    public static final String[][] THEMES = {
        {"Sky", "5AC8FA", "AF52DE"},
        {"Gold", "E9B949", "FFE3A1"},
        {"Ember", "FF6B3D", "FFC145"},
        {"Mint", "34C759", "5AC8FA"},
        {"Rose", "FF375F", "FF9F0A"},
        {"Ice", "A0E4FF", "FFFFFF"},
    };

    public final ModeSetting style = add(new ModeSetting("Style", List.of("Glass", "Dark"), "Glass")
            .describe("Glass draws frosted panels. Dark draws flat dark panels, which also styles notifications."));
    public final ModeSetting listStyle = add(new ModeSetting("List style", List.of("Chips", "Sidebar"), "Chips")
            .describe("How the module list looks in the Dark style.").visibleWhen(() -> style.is("Dark")));
    public final NumberSetting hudScale = add(new NumberSetting("HUD scale", 100, 50, 200, 5, "%")
            .describe("Size of every HUD widget."));
    public final BoolSetting adaptLight = add(new BoolSetting("Adapt to light", true)
            .describe("Darkens panels over bright scenes so text stays readable."));

    public final ModeSetting themeMode;
    public final ColorSetting accent;
    public final ColorSetting accent2;
    public final NumberSetting themeSpeed;
    public final NumberSetting effectIntensity;

    public final BoolSetting watermark;
    public final BoolSetting fps;
    public final BoolSetting moduleList;
    public final BoolSetting moduleInfo;
    public final BoolSetting coordinates;
    public final BoolSetting speed;
    public final BoolSetting keybinds;
    public final BoolSetting armor;
    public final BoolSetting potions;
    public final BoolSetting elytraHud;
    public final BoolSetting speedGraph;
    public final NumberSetting graphLength;
    public final ModeSetting blockInfoPosition;

    public final BoolSetting targetHud;
    public final ModeSetting targetPosition;
    public final BoolSetting targetArmor;
    public final BoolSetting targetEffects;
    public final BoolSetting enemyArmor;
    public final NumberSetting enemyRange;
    public final NumberSetting enemyCount;
    public final BoolSetting enemyFriends;

    public final BoolSetting notifications;
    public final NumberSetting notificationScale;

    public HudModule() {
        super("HUD", Category.CLIENT, "The on-screen HUD: its widgets, style and theme colours.", true);
        group("Theme");
        themeMode = add(new ModeSetting("Theme mode", List.of("Static", "Gradient", "Rainbow"), "Gradient")
                .describe("Static uses the primary colour. Gradient moves between both colours. Rainbow sweeps every hue."));
        accent = add(new ColorSetting("Primary colour", 0xFF5AC8FA).describe("The main theme colour."));
        accent2 = add(new ColorSetting("Secondary colour", 0xFFAF52DE).describe("The second theme colour."));
        themeSpeed = add(new NumberSetting("Theme speed", 1.0, 0.1, 5.0, 0.1, "x")
                .describe("How fast Gradient and Rainbow move."));
        effectIntensity = add(new NumberSetting("Effect intensity", 100, 0, 100, 5, "%")
                .describe("Strength of glows and other effects."));

        group("Widgets");
        watermark = add(new BoolSetting("Watermark", true).describe("The Temple.nz mark with player, FPS and ping."));
        fps = add(new BoolSetting("FPS", true).describe("Shows frames per second."));
        moduleList = add(new BoolSetting("Module list", true).describe("Lists the modules that are on."));
        moduleInfo = add(new BoolSetting("Module info", true).describe("Shows each module's extra note in the list.")
                .visibleWhen(() -> moduleList.get()));
        coordinates = add(new BoolSetting("Coordinates", true).describe("Shows your position."));
        speed = add(new BoolSetting("Speed", false).describe("Shows your horizontal speed."));
        keybinds = add(new BoolSetting("Keybinds", false).describe("Lists the modules that have a key."));
        armor = add(new BoolSetting("Armor", true).describe("Shows your armor and its durability."));
        potions = add(new BoolSetting("Potions", true).describe("Shows your active effects."));
        elytraHud = add(new BoolSetting("Elytra", true).describe("Shows elytra durability while gliding."));
        speedGraph = add(new BoolSetting("Speed graph", false).describe("Graphs your speed over time."));
        graphLength = add(new NumberSetting("Graph length", 5, 1, 30, 1, " s")
                .describe("How much time the speed graph covers.").visibleWhen(() -> speedGraph.get()));
        blockInfoPosition = add(new ModeSetting("Block info", List.of("Fixed", "Follow block"), "Fixed")
                .describe("Fixed keeps the block card in its HUD slot. Follow block places it beside the block."));

        group("Target");
        targetHud = add(new BoolSetting("Target card", true).describe("Shows the enemy you are fighting."));
        targetPosition = add(new ModeSetting("Target position", List.of("Fixed", "Follow target"), "Fixed")
                .describe("Fixed keeps the card in its HUD slot. Follow target places it beside the target."));
        targetArmor = add(new BoolSetting("Target armor", true).describe("Shows the target's armor."));
        targetEffects = add(new BoolSetting("Target effects", true).describe("Shows the target's effects."));
        enemyArmor = add(new BoolSetting("Nearby enemies", false).describe("Lists nearby players with their armor."));
        enemyRange = add(new NumberSetting("Enemy range", 32, 8, 128, 4, " m")
                .describe("How far away players are listed.").visibleWhen(() -> enemyArmor.get()));
        enemyCount = add(new NumberSetting("Enemy count", 4, 1, 10, 1, "")
                .describe("Most players listed.").visibleWhen(() -> enemyArmor.get()));
        enemyFriends = add(new BoolSetting("List friends", false)
                .describe("Also lists friends.").visibleWhen(() -> enemyArmor.get()));

        group("Notifications");
        notifications = add(new BoolSetting("Notifications", true).describe("Shows toggles and alerts as notifications."));
        notificationScale = add(new NumberSetting("Notification size", 100, 50, 200, 5, "%")
                .describe("Size of notifications.").visibleWhen(() -> notifications.get()));
    }

    /** Sets both theme colours from the preset at {@code index} in {@link #THEMES}; other values are ignored. */
    public void applyTheme(int index) {
        if (index < 0 || index >= THEMES.length) return;
        accent.set(0xFF000000 | Integer.parseInt(THEMES[index][1], 16));
        accent2.set(0xFF000000 | Integer.parseInt(THEMES[index][2], 16));
    }

    /** The index of the preset whose colours are in use, or -1 when the colours are custom. */
    public int currentTheme() {
        for (int i = 0; i < THEMES.length; i++) {
            if ((accent.get() & 0xFFFFFF) == Integer.parseInt(THEMES[i][1], 16)
                    && (accent2.get() & 0xFFFFFF) == Integer.parseInt(THEMES[i][2], 16)) return i;
        }
        return -1;
    }
}
