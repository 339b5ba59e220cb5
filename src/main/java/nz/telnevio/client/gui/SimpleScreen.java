package nz.telnevio.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.compat.Input;
import nz.telnevio.client.free.FreeClient;
import nz.telnevio.client.gui.widget.EntityPicker;
import nz.telnevio.client.gui.widget.Look;
import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.gui.widget.SettingHost;
import nz.telnevio.client.gui.widget.SettingRow;
import nz.telnevio.client.gui.widget.SettingWidgets;
import nz.telnevio.client.gui.widget.SettingsPane;
import nz.telnevio.client.gui.widget.SettingsSession;
import nz.telnevio.client.gui.widget.SimpleLook;
import nz.telnevio.client.gui.widget.TextInput;
import nz.telnevio.client.input.KeyNames;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.LogoMark;
import nz.telnevio.client.render.MenuScene;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.BlockCatalog;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.ItemCatalog;
import nz.telnevio.module.Category;
import nz.telnevio.module.LazyPayloadModule;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.Setting;
import nz.telnevio.setting.SettingHistory;
import nz.telnevio.ui.FieldView;
import nz.telnevio.ui.FocusOrder;

import org.joml.Matrix3x2fStack;

/**
 * The mod menu's compact screen: a sidebar of categories, a grid of module cards and a settings
 * panel that slides in beside the grid. Layout is worked out in design units and mapped to pixels
 * through scale. The screen draws everything again each frame and registers its click areas as it
 * draws.
 */
public final class SimpleScreen extends Screen {

    /**
     * Sizes are in design units, not pixels. ROW is the height overRow tests against and the step
     * the scroll wheel uses.
     */
    private static final float RADIUS = 18, PAD = 12, ROW = 24;
    private static final float SHELL_PAD = 8;
    private static final float PANEL_GAP = 7;
    private static final float TOOLBAR = 26;
    private static final float TITLE = 14, LABEL = 9.5f, SMALL = 8.5f, TINY = 7.5f;

    /**
     * Colours are ARGB. The translucent ones are white at a low alpha, so they lighten whatever
     * they are drawn over.
     */
    private static final int TEXT = 0xFFF4F4F7, DIM = 0xB3FFFFFF, FAINT = 0x80FFFFFF, LINE = 0x1FFFFFFF;
    private static final int HOVER = 0x14FFFFFF, FIELD = 0x1FFFFFFF;
    private static final int SHELL = 0xFF0D0C10, PANEL = 0xFF141318;
    // Cards, fields and controls share one colour; hover is a step lighter.
    private static final int CARD = 0xFF1D1B22, CARD_HOVER = 0xFF27252E;
    private static final int EDGE = 0x12FFFFFF;
    private static final float CARD_H = 40, GAP = 6;

    // Remember where we were, so reopening the menu lands on the category, module and
    // scroll positions you left.
    private static Category lastCategory;
    private static Module lastSelected;
    private static float lastListScroll, lastSettingsScroll;
    private final ModuleManager modules;
    private final Ui ui;
    private final Screen returnScreen;
    private final DoubleSupplier menuScale;
    private final MenuCanvas canvas;

    private final SettingsSession session = new SettingsSession();
    private final SettingRow settingRow = new SettingRow();
    private MenuCanvas.Drag activeDrag;

    private interface Click {
        void press(int button, double x);
    }

    private final TextInput search = new TextInput(40, false);
    private boolean searchFocused;

    private double time;
    private long lastNanos = System.nanoTime();

    /**
     * The first category is shown until a saved one or a restored module replaces it.
     */
    private Category category = Category.values()[0];
    private Module selected;
    private float listScroll, settingsScroll;
    /** Scroll offsets as drawn, easing toward their targets each frame; {@code split} eases
     *  the settings panel open and closed. */
    private float listShown, settingsShown, split;
    /**
     * Zero means no grid has been laid out yet. The first layout then records its column count
     * without replaying the card animation.
     */
    private int lastColumns;
    /** Focus group of the settings rows. */
    private static final int FOCUS_SETTINGS = 1000;
    /** Click handler of the focused settings row, pressed from the keyboard. */
    private Click focusedClick;
    private Supplier<PlayerSkin> ownSkin;
    private boolean onlyOn;
    /** Set when a key already did its job, so the character it also produces is dropped. */
    private boolean swallowChar;

    /** Y of the sidebar selection highlight, easing toward the active row; {@code NaN}
     *  until it is first drawn. */
    private float highlightY = Float.NaN;

    /** The setting the last clicked search hit opened: it is highlighted, then fades. */
    private Setting<?> spotlight;
    /**
     * Measured in the screen's own clock, time, not in wall-clock seconds.
     */
    private double spotlightAt;
    /** The frame a search-hit opening asked for its setting centred: apply the scroll once
     *  the real layout height is known, then leave the user in control again. */
    private boolean scrollToSpotlight;

    /** Left edges of the module grid and the settings panel in the last drawn frame, used to
     *  route the scroll wheel to the panel under the cursor. */
    private float listX0, setX0;

    /** The target picker, when open: configures whatever {@code EntitySelection} setting
     *  was clicked, and replaces the whole settings panel with its search-and-tick list. */
    private EntitySelection picker;
    private final TextInput pickerTerm = new TextInput(40, false);
    private float pickerScroll, pickerShown;

    // collected while drawing, shown in the toolbar
    private String hoverHelp, hoverTitle;
    private GuiGraphicsExtractor graphics;

    // GUI scale and the mouse position in design units
    private float scale = 1, mouseX, mouseY;

    // when the screen was opened, for the open animation
    private final double opened = System.nanoTime() / 1e9;
    /**
     * Starting these ten seconds in the past means the card stagger (0.22 s) and the settings
     * slide (0.25 s) are already over on the first frame. The menu opens without them unless
     * something resets them.
     */
    private double listChanged = -10, settingsChanged = -10;
    private final Map<Module, Double> toggledAt = new HashMap<>();

    public SimpleScreen(ModuleManager modules, Ui ui, Screen returnScreen, DoubleSupplier menuScale) {
        super(Component.literal("Temple.nz"));
        this.modules = modules;
        this.ui = ui;
        this.returnScreen = returnScreen;
        this.menuScale = menuScale;
        this.canvas = new MenuCanvas(ui);
        settingRow.host = new Host();
        settingRow.session = session;
        if (lastCategory != null) {
            category = lastCategory;
        }
        // A saved module is only restored while the manager still lists it. Restoring it also
        // moves to its category and reopens its settings at the saved scroll.
        if (lastSelected != null && modules.all().contains(lastSelected)) {
            selected = lastSelected;
            category = lastSelected.category();
            settingsScroll = lastSettingsScroll;
            settingsShown = lastSettingsScroll;
            split = 1; // open where you left it, not via the slide-in
        }
        // The drawn offset starts at the target, so the list does not ease in from the top when
        // the menu reopens.
        listScroll = lastListScroll;
        listShown = lastListScroll;
    }

    /** What the {@link SettingRow} reaches back through: none of these close the menu. */
    private final class Host implements SettingHost {
        @Override public MenuCanvas canvas() { return canvas; }

        @Override public void toggle(BoolSetting setting) {
            setting.toggle();
            UiSounds.toggle(setting.get());
        }

        @Override public void openPicker(EntitySelection picker) {
            SimpleScreen.this.openPicker(picker);
        }

        @Override public void hover(Object key, String title, String help) {
            hoverTitle = title;
            hoverHelp = help;
        }

        // Not offered from this screen.
        @Override public void openFullMenu() {
        }
    }

    // ---- lifecycle --------------------------------------------------------------------

    @Override
    public void added() {
        // Paired with SettingHistory.stop() in removed().
        SettingHistory.start();
        Input.startTyping(this);
    }

    @Override
    public void removed() {
        // Saves where the user was, so the next screen can restore it in its constructor.
        lastCategory = category;
        lastSelected = selected;
        lastListScroll = listScroll;
        lastSettingsScroll = settingsScroll;
        SettingHistory.stop();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Outside a world the chosen menu scene replaces the vanilla backdrop.
        if (minecraft.level == null) {
            String scene = MenuModule.theme();
            if (scene == null || "Default".equals(scene)) {
                super.extractBackground(graphics, mouseX, mouseY, a);
            } else {
                MenuScene.pointer(mouseX, mouseY);
                MenuScene.draw(graphics, scene, graphics.guiWidth(), graphics.guiHeight());
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this menu is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(returnScreen);
    }

    /** Drives the search field directly: {@code "search"} replaces its text with the value. */
    public void showcase(String id, String value) {
        if ("search".equals(id)) {
            search.clear();
            search.type(value);
        }
    }

    /** Selects a module and shows its settings. */
    public void select(Module module) {
        category = module.category();
        selected = module;
        settingsScroll = 0;
        settingsShown = 0;
        spotlight = null;
        picker = null;
    }

    // ---- frame ------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // time moves forward by each frame's real duration, capped. It drives every blink, stagger
        // and fade. opened and timeNow use wall-clock seconds instead.
        long now = System.nanoTime();
        // Capped, so a stall does not make every spring take one huge step.
        lastFrameDt = (float) Math.min(0.1, (now - lastNanos) / 1e9);
        // The clock may jump up to half a second after a stall, while the spring step above stops
        // at 0.1 s.
        time += Math.min(0.5, (now - lastNanos) / 1e9);
        lastNanos = now;
        this.graphics = graphics;
        // A menu scale of 0.65 maps to a factor of 1 before UiScale. For example, 0.65 with a
        // UiScale factor of 1.5 gives scale 1.5, so design unit 100 lands on pixel 150. The mouse
        // is divided by the same factor, so hit tests compare design units with design units.
        scale = (float) (menuScale.getAsDouble() / 0.65) * UiScale.factor();
        this.mouseX = mouseX / scale;
        this.mouseY = mouseY / scale;
        canvas.begin(graphics, scale, time, this.mouseX, this.mouseY, width / scale, height / scale);
        hoverHelp = null;
        hoverTitle = null;

        ui.begin(graphics);
        ui.glassRenderer().placeLayer(graphics);
        // Ease the menu open: it fades up, grows slightly and rises into place.
        double timeNow = now / 1e9;
        // A quintic ease-out over 0.34 s. At 0.17 s the linear progress is 0.5, and open is 1 -
        // 0.5^5 ≈ 0.97, so most of the motion happens early.
        float open = 1 - (float) Math.pow(1 - (float) Math.min(1, (timeNow - opened) / 0.34), 5);
        float eased = 1 - open;
        float zoom = 0.965f + 0.035f * open; // settle into place as it fades up
        // Offsetting by half the shrink keeps the zoom centred on the screen. eased * 8 * scale
        // lowers the menu by up to 8 design units while it rises into place.
        ui.transform(width / 2f * (1 - zoom), height / 2f * (1 - zoom) + eased * 8 * scale, scale * zoom, scale * zoom);

        // Frame-rate independent scroll easing, or none when smooth scrolling is off.
        float k = MenuModule.smoothScrolling() ? 1 - (float) Math.exp(-16 * lastFrameDt) : 1;
        listShown += (listScroll - listShown) * k;
        settingsShown += (settingsScroll - settingsShown) * k;
        pickerShown += (pickerScroll - pickerShown) * k;

        ui.alpha(open);
        // The backdrop darkens up to an alpha of 120 out of 255 as the menu opens.
        graphics.fill(0, 0, width, height, Math.round(120 * open) << 24);

        float screenW = width / scale, screenH = height / scale;
        // The shell keeps a 32-unit margin but stays between 600×300 and 880×500, even on a screen
        // smaller than that. A 700-unit-wide screen gives w = 668.
        float w = Math.max(600, Math.min(screenW - 32, 880));
        float h = Math.max(300, Math.min(screenH - 32, 500));
        float x0 = (screenW - w) / 2f, y0 = (screenH - h) / 2f;
        float x1 = x0 + w, y1 = y0 + h;

        // ui.corner maps a nominal radius to the one actually drawn. Every rounded shape here goes
        // through it.
        float shellR = ui.corner(RADIUS);
        ui.shadow(x0, y0 + 10, w, h, shellR, 34, 0x90000000);
        ui.fill(x0, y0, w, h, shellR, surface(SHELL));
        ui.ring(x0, y0, w, h, shellR, 1, EDGE);

        // The sidebar takes a fifth of the shell, clamped.
        float rail = Math.max(124, Math.min((w - SHELL_PAD * 2 - PANEL_GAP) * 0.20f, 156));
        float cardTop = y0 + SHELL_PAD;
        float cardBottom = y1 - SHELL_PAD;
        float leftX0 = x0 + SHELL_PAD;
        float leftX1 = leftX0 + rail;
        float cardsX0 = leftX1 + PANEL_GAP;
        float cardsX1 = x1 - SHELL_PAD;
        float cardsTop = cardTop + TOOLBAR + PANEL_GAP;
        panel(leftX0, cardTop, leftX1, cardBottom);
        drawSidebar(leftX0, cardTop, leftX1, cardBottom);

        // Slide the split toward the open module and draw the settings only once there is
        // room for them.
        split += ((selected != null ? 1 : 0) - split) * (1 - (float) Math.exp(-12 * lastFrameDt));
        // Snaps when close, so split reaches exactly 0 or 1 instead of creeping toward it forever.
        if (Math.abs(split - (selected != null ? 1 : 0)) < 0.002f) {
            split = selected != null ? 1 : 0;
        }
        float cardsW = cardsX1 - cardsX0;
        // At split 0 the grid fills the whole width. At split 1 it keeps 40% of the width, held
        // between 220 and 270 units, and the settings panel takes the rest. ease() smooths the
        // travel between the two.
        float listX1 = cardsX0 + cardsW + (Math.max(220, Math.min(cardsW * 0.40f, 270)) - cardsW) * ease(split);
        float setX0 = listX1 + PANEL_GAP;
        // The settings panel is drawn only when it would be wider than 60 units.
        boolean wide = split > 0.01f && selected != null && (cardsX1 - setX0 > 60);
        this.listX0 = cardsX0;
        // While no settings panel is shown, its edge moves out of reach, so mouseScrolled never
        // sends the wheel to it.
        this.setX0 = wide ? setX0 : Float.MAX_VALUE;
        panel(cardsX0, cardsTop, listX1, cardBottom);
        drawModuleGrid(cardsX0, cardsTop, listX1, cardBottom);
        if (wide) {
            float savedAlpha = ui.alpha(); // fade in as it slides
            ui.alpha(savedAlpha * split);
            panel(setX0, cardsTop, cardsX1, cardBottom);
            ui.clip(setX0, cardsTop, cardsX1, cardBottom);
            drawSettings(setX0, cardsTop, cardsX1, cardBottom);
            ui.unclip();
            ui.alpha(savedAlpha);
        }
        // The toolbar is drawn last on purpose. By then the sidebar, grid and settings have set
        // hoverTitle and hoverHelp for this frame, and the toolbar shows that text.
        drawToolbar(cardsX0, cardTop, cardsX1);
        // Resets the alpha and transform so nothing drawn after the menu inherits them.
        ui.alpha(1);
        ui.resetTransform();
    }

    /** A rounded surface: flat fill, hairline edge. */
    private void panel(float x0, float y0, float x1, float y1) {
        float r = ui.corner(13);
        ui.fill(x0, y0, x1 - x0, y1 - y0, r, surface(PANEL));
        ui.ring(x0, y0, x1 - x0, y1 - y0, r, 1, EDGE);
    }

    /** Surfaces take a pinch of the accent so the theme is felt as light, not as coloured
     *  type on grey. */
    private static int surface(int base) {
        // Every surface blends 5% of the accent into its base colour.
        return Ui.lerpColor(base, 0xFF000000 | Theme.rgb(accent()), 0.05f);
    }

    /** The sidebar's search field: outlined while active, with its own blinking caret. */
    private void drawSearch(float x, float y0, float x1, float h) {
        float y = y0 + h / 2;
        boolean empty = search.isEmpty();
        // The field shows as active only while no other field is being edited and no keybind is
        // waiting for a key.
        boolean lit = (searchFocused || !empty) && session.editing() == null && session.listening() == null;
        float hot = hoverEase("search", lit);
        float r = ui.corner(8);
        ui.fill(x, y0, x1 - x, h, r, Ui.lerpColor(surface(CARD), surface(CARD_HOVER), hot));
        if (hot > 0.01f) {
            ui.ring(x, y0, x1 - x, h, r, 1, Math.round(112 * hot) << 24 | Theme.rgb(accent()));
        }
        canvas.icon(Icons.Icon.SEARCH, x + 12, y, LABEL, empty ? FAINT : TEXT);
        ToDoubleFunction<String> measure = text -> canvas.tw(text, Fonts.MEDIUM, SMALL);
        // Scrolls the visible part of the text so the caret stays inside the field, which leaves
        // 30 units for the icon and padding.
        FieldView.Window view = search.view().follow(search.text(), search.caret(), measure, x1 - x - 30);
        search.drewLine(x + 22, view, measure);
        canvas.text(empty ? "Search" : view.text(), x + 22, y, SMALL, empty ? FAINT : TEXT, Fonts.MEDIUM);
        // The caret is visible for 0.55 s of each second. On an empty field it sits at -1, just
        // left of the "Search" placeholder. Otherwise it is clamped so it cannot run past the
        // field's right edge.
        if (lit && time % 1 < 0.55) {
            float caretX = empty ? -1
                    : Math.min(canvas.tw(view.text().substring(0, view.caret()), Fonts.MEDIUM, SMALL) + 1,
                    x1 - x - 28);
            ui.fill(x + 22 + caretX, y - 5, 1, 10, 0, TEXT);
        }
        // Right-click clears; a left click places the caret.
        click(x, y0, x1, y0 + h, (b, px) -> {
            searchFocused = true;
            // Focusing the search ends any settings field edit.
            session.edit(null);
            if (b == 3) {
                search.clear();
            } else {
                search.place(px, 0.0);
            }
        });
    }

    /**
     * A square button. When on, it blends 30% of the accent over the hover fill.
     */
    private void matteButton(float x, float y, float size, float hot, boolean on) {
        int fill = Ui.lerpColor(surface(CARD), surface(CARD_HOVER), hot);
        if (on) {
            fill = Ui.lerpColor(fill, 0xFF000000 | Theme.rgb(accent()), 0.30f);
        }
        ui.fill(x, y, size, size, ui.corner(size * 0.32f), fill);
    }

    /** A vertical gradient approximated by flat bands: {@link Ui} fills are single colours. */
    private void softFill(float x, float y, float w, float h, float r, int top, int bottom) {
        int bands = 6;
        for (int i = 0; i < bands; i++) {
            if (!band(x, y + h * i / bands, x + w, y + h * (i + 1) / bands)) {
                continue;
            }
            ui.fill(x, y, w, h, r, Ui.lerpColor(top, bottom, (i + 0.5f) / bands));
            ui.unclip();
        }
    }

    /** Clip to a band inset slightly from its rounded screen bounds; false when it is empty. */
    private boolean band(float x0, float y0, float x1, float y1) {
        int sx0 = Math.round(ui.mapX(x0));
        int sy0 = Math.round(ui.mapY(y0));
        int sx1 = Math.round(ui.mapX(x1));
        int sy1 = Math.round(ui.mapY(y1));
        if (sx1 <= sx0 || sy1 <= sy0) {
            return false;
        }
        ui.clip(ui.unmapX(sx0 + 0.02), ui.unmapY(sy0 + 0.02), ui.unmapX(sx1 - 0.02), ui.unmapY(sy1 - 0.02));
        return true;
    }

    /** Opens the named popup over this screen on the next tick. */
    private void popup(String route) {
        minecraft.execute(() -> TempleNzClient.openPopup(this, route));
    }

    /** A toolbar button. {@code lit} paints it in the accent. */
    private record Tool(Icons.Icon glyph, String label, String help, boolean lit, Runnable action) {
    }

    /**
     * Rebuilt every frame, so whether you are in a world is always current. In a world means both
     * a level and a player exist.
     */
    private List<Tool> tools() {
        boolean inWorld = minecraft.level != null && minecraft.player != null;
        List<Tool> tools = new ArrayList<>();
        tools.add(new Tool(Icons.Icon.PALETTE, "Themes", "Pick your config's colours: the HUD, every effect and every colour setting you have not set yourself.",
                false, () -> popup("themes")));
        tools.add(new Tool(Icons.Icon.LAYOUT, "HUD editor",
                inWorld ? "Drag the HUD widgets to move them and scroll over one to resize it."
                        : "Join a world first: the HUD is only drawn in game.", false, () -> {
            // Outside a world the button does nothing. Its help text says why.
            if (inWorld) TempleNzClient.openHudEditor(returnScreen);
        }));
        // The map is its own screen, opened on the next tick.
        tools.add(new Tool(Icons.Icon.MAP, "Map",
                inWorld ? "The world you have explored, your path and your waypoints. Zoom as far as you like."
                        : "Join a world first: the map is per server.", false, () -> {
            if (inWorld) minecraft.execute(() -> minecraft.gui.setScreen(new MapScreen(this)));
        }));
        tools.add(new Tool(Icons.Icon.DISCORD, "Discord sign-in",
                "Your Temple.nz Free sign-in: see whether it is unlocked, check again or sign out.",
                false, () -> minecraft.execute(() -> FreeClient.openGate(returnScreen))));
        return tools;
    }

    /**
     * Laid out top to bottom: logo and name, search field, category rows, then the player card
     * pinned to the bottom.
     */
    private void drawSidebar(float x0, float y, float x1, float bottom) {
        int accent = Theme.rgb(accent());
        x0 += 8;
        x1 -= 8;
        y += 19;
        float markSize = 14;
        LogoMark.draw(graphics, ui.mapX(x0 + 4), ui.mapY(y - markSize / 2), markSize * scale,
                canvas.fade(0xFF000000 | accent));
        canvas.text("Temple.nz", x0 + 4 + markSize + 6, y, 11, TEXT, Fonts.SEMIBOLD);
        y += 17;

        drawSearch(x0, y, x1, 22);
        y += 22 + 8;

        Category[] categories = Category.values();
        // Reserves the 58-unit player card and its margins. The category rows share what is left,
        // each between 15 and 24 units high.
        float available = bottom - 8 - 58 - 8;
        float rowH = Math.max(15, Math.min((available - y - 16) / categories.length, 24));
        float corner = ui.corner(7);

        y = sectionLabel("Modules", x0, x1, y, 16);
        int selected = -1;
        for (int i = 0; i < categories.length; i++) {
            // No row is marked while a search is active, because the grid then shows results from
            // every category.
            if (categories[i] == category && search.isEmpty()) {
                selected = i;
            }
        }
        // The highlight glides between rows instead of jumping.
        if (selected >= 0) {
            float target = y + selected * rowH;
            // On the first frame the highlight jumps to its row. After that it covers about 21% of
            // the gap per frame at 60 fps.
            highlightY = Float.isNaN(highlightY) ? target : highlightY + (target - highlightY) * (1 - (float) Math.exp(-14 * lastFrameDt));
            ui.fill(x0, highlightY + 1, x1 - x0, rowH - 2, corner, Ui.lerpColor(surface(CARD), 0xFF000000 | accent, 0.20f));
            ui.fill(x0 + 2.5f, highlightY + 6, 2.5f, rowH - 12, 1.25f, 0xFF000000 | accent);
        }
        for (int i = 0; i < categories.length; i++) {
            Category row = categories[i];
            float rowY = y + i * rowH;
            boolean on = i == selected;
            // The active row gets no hover wash. It already carries the highlight.
            boolean hover = inside(x0, rowY, x1, rowY + rowH) && !on;
            float hot = hoverEase(row, hover);
            if (hot > 0.01f) {
                ui.fill(x0, rowY + 1, x1 - x0, rowH - 2, corner, Math.round(16 * hot) << 24 | 0xFFFFFF);
            }
            // Group 1 keeps the selection fade apart from the hover fade on the same category key.
            float lit = hoverEase(row, 1, on);
            canvas.icon(Icons.of(row), x0 + 8 + 8, rowY + rowH / 2, 11, Ui.lerpColor(DIM, 0xFF000000 | accent, lit));
            // Always-on modules are left out of the count, so it only counts modules the user
            // switched on.
            int active = 0;
            for (Module module : modules.inCategory(row)) {
                if (module.isEnabled() && !module.isAlwaysOn()) {
                    active++;
                }
            }
            float nameRight = x1 - 8;
            if (active > 0) {
                String count = String.valueOf(active);
                float countW = canvas.tw(count, Fonts.MEDIUM, SMALL);
                canvas.text(count, x1 - 8 - countW, rowY + rowH / 2, SMALL,
                        on ? DIM : FAINT, Fonts.MEDIUM);
                nameRight = x1 - 8 - countW - 6;
            }
            float nameX = x0 + 8 + 8 + 13;
            canvas.text(SimpleLook.fit(canvas, row.displayName(), Fonts.MEDIUM, LABEL, nameRight - nameX),
                    nameX, rowY + rowH / 2, LABEL, Ui.lerpColor(Ui.lerpColor(DIM, TEXT, hot), TEXT, lit), Fonts.MEDIUM);
            // The card stagger replays only when the grid actually changes: a different category,
            // a search being cleared or a module being closed.
            click(x0, rowY, x1, rowY + rowH, (b, px) -> {
                if (this.category != row || !search.isEmpty() || this.selected != null) {
                    listChanged = time;
                }
                this.category = row;
                search.clear();
                listScroll = 0;
                listShown = 0;
                this.selected = null;
            });
        }
        drawPlayerCard(x0, bottom - 8 - 58, x1, 58);
    }

    /** Account and world: your skin and name, the server you are on, your ping and how many
     *  modules are switched on. */
    private void drawPlayerCard(float x0, float y, float x1, float h) {
        ui.fill(x0, y, x1 - x0, h, ui.corner(10), surface(CARD));
        User user = minecraft.getUser();
        // Falls back to "Player" when there is no user. Streamer mode may replace the shown name.
        String name = user == null ? "Player" : StreamerMode.replaceName(user.getName());
        PlayerSkin skin = null;
        if (minecraft.player != null) {
            skin = minecraft.player.getSkin();
        } else {
            // Outside a world the skin lookup is built once from your own profile and then reused
            // every frame.
            if (ownSkin == null) {
                ownSkin = minecraft.getSkinManager().createLookup(minecraft.getGameProfile(), false);
            }
            skin = ownSkin.get();
        }
        float face = 24;
        float faceX = x0 + 8, faceY = y + 8;
        if (skin != null) {
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(ui.mapX(faceX), ui.mapY(faceY));
            // The face is drawn at 32 pixels and scaled to fill 24 design units. At scale 1 that
            // is a factor of 0.75.
            float faceScale = (ui.mapX(faceX + face) - ui.mapX(faceX)) / 32;
            pose.scale(faceScale, faceScale);
            PlayerFaceExtractor.extractRenderState(graphics, skin, 0, 0, 32);
            pose.popMatrix();
        }

        float textX = faceX + face + 7;
        float textW = x1 - 8 - textX;
        String where = "Main menu";
        String ping = "-";
        if (minecraft.level != null) {
            ServerData server = minecraft.getCurrentServer();
            where = server != null ? server.name : "Singleplayer";
            if (minecraft.getConnection() != null && minecraft.player != null) {
                PlayerInfo info = minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
                if (info != null) {
                    // The ping stays "-" until the player list has an entry for you.
                    ping = info.getLatency() + " ms";
                }
            }
        }
        canvas.text(SimpleLook.fit(canvas, name, Fonts.SEMIBOLD, LABEL, textW), textX,
                faceY + 7, LABEL, TEXT, Fonts.SEMIBOLD);
        canvas.text(SimpleLook.fit(canvas, where, Fonts.MEDIUM, TINY, textW), textX,
                faceY + 18, TINY, FAINT, Fonts.MEDIUM);

        // Always-on modules are not counted, unlike the grid's 'On' filter, which includes them.
        int active = 0;
        for (Module module : modules.all()) {
            if (module.isEnabled() && !module.isAlwaysOn()) {
                active++;
            }
        }
        // Bottom line: ping on the left, the count of modules switched on at the right.
        float btnY = y + h - 12;
        canvas.text("Ping", x0 + 8, btnY, TINY, FAINT, Fonts.MEDIUM);
        canvas.text(ping, x0 + 8 + canvas.tw("Ping", Fonts.MEDIUM, TINY) + 4, btnY, TINY, DIM, Fonts.SEMIBOLD);
        String count = String.valueOf(active);
        canvas.text(count, x1 - 8 - canvas.tw(count, Fonts.SEMIBOLD, TINY), btnY, TINY, 0xFF000000 | Theme.rgb(accent()), Fonts.SEMIBOLD);
        // "On" sits four units left of the count, which is right-aligned.
        canvas.text("On", x1 - 8 - canvas.tw(count, Fonts.SEMIBOLD, TINY) - 4 - canvas.tw("On", Fonts.MEDIUM, TINY), btnY, TINY, FAINT, Fonts.MEDIUM);
    }

    /** The toolbar above the module and settings panels: themes, the HUD editor, the map and
     *  the Discord sign-in, right-aligned. The hovered element's help fills the space to their
     *  left. */
    private void drawToolbar(float cx0, float top, float cx1) {
        int accent = Theme.rgb(accent());
        List<Tool> tools = tools();
        float box = 22;
        float y = top + (TOOLBAR - box) / 2;
        // Right-aligned: each button takes 22 units plus a 5-unit gap, and the last gap is
        // dropped. Four tools start 103 units left of cx1.
        float x = cx1 - tools.size() * (box + 5) + 5;
        float barLeft = x;
        for (Tool tool : tools) {
            boolean hot = inside(x, y, x + box, y + box);
            matteButton(x, y, box, hoverEase(tool.label(), hot), tool.lit());
            canvas.icon(tool.glyph(), x + box / 2, y + box / 2, 10.5f,
                    (tool.lit() || hot) ? 0xFF000000 | accent : 0xE6FFFFFF);
            if (hot) {
                hoverTitle = tool.label();
                hoverHelp = tool.help();
            }
            click(x, y, x + box, y + box, (b, px) -> tool.action().run());
            x += box + 5;
        }
        if (hoverHelp != null && !hoverHelp.isEmpty()) {
            // Help for whatever is hovered, two lines at most.
            float helpY = top + TOOLBAR / 2;
            canvas.icon(Icons.Icon.INFO, cx0 + 9, helpY, 9, 0xFF000000 | accent);
            float textX = cx0 + 20;
            float maxW = barLeft - 12 - textX;
            String full = (hoverTitle != null ? hoverTitle + ": " : "") + hoverHelp;
            List<String> lines = canvas.wrap(full, maxW, TINY);
            int shown = Math.min(2, lines.size());
            // Centres one line on the toolbar's middle, or two lines 9 units apart around it.
            float ty = helpY - (shown - 1) * 4.5f;
            for (int i = 0; i < shown; i++) {
                String line = lines.get(i);
                // When the help wraps past two lines, the second line ends in an ellipsis.
                if (i == 1 && lines.size() > 2) {
                    line = SimpleLook.fit(canvas, line + " …", Fonts.MEDIUM, TINY, maxW);
                }
                canvas.text(line, textX, ty, TINY, DIM, Fonts.MEDIUM);
                ty += 9;
            }
        }
    }

    /**
     * Draws a faint label followed by a hairline to the right edge. Returns the y just below the
     * label's row.
     */
    private float sectionLabel(String label, float x0, float x1, float y, float h) {
        canvas.text(label, x0 + 4, y + h / 2, TINY, FAINT, Fonts.SEMIBOLD);
        float labelW = canvas.tw(label, Fonts.SEMIBOLD, TINY);
        float lineX = x0 + 4 + labelW + 6;
        ui.fill(lineX, y + h / 2, x1 - 2 - lineX, 1, 0, LINE);
        return y + h;
    }

    private float lastFrameDt = 0.016f;

    /**
     * Smoothstep: 0 and 1 stay put, 0.5 maps to 0.5 and 0.25 to about 0.16, so motion starts and
     * ends gently.
     */
    private static float ease(float v) {
        return v * v * (3 - 2 * v);
    }

    /** The frame's time step, shared by every spring. */
    private float frameDt() {
        return lastFrameDt;
    }

    // ---- module grid ------------------------------------------------------------------

    private void drawModuleGrid(float x0, float y0, float x1, float bottom) {
        // A search ignores the selected category and looks through every module.
        List<Module> list = search.isEmpty() ? modules.inCategory(category) : modules.search(search.text());
        if (onlyOn) {
            // 'On' counts always-on modules as running too.
            List<Module> running = new ArrayList<>(list.size());
            for (Module module : list) {
                if (module.isEnabled() || module.isAlwaysOn()) {
                    running.add(module);
                }
            }
            list = running;
        }
        // Search also matches settings; those are listed beneath the module hits.
        List<ModuleManager.SettingMatch> settingHits =
                search.isEmpty() ? List.of() : modules.searchSettings(search.text());
        float listX0 = x0 + 10;
        float listX1 = x1 - 12;
        String title = search.isEmpty() ? category.displayName() : "Results";
        float filterW = 72;
        canvas.text(SimpleLook.fit(canvas, title, Fonts.SEMIBOLD, TITLE,
                listX1 - filterW - 12 - listX0), listX0 + 4, y0 + 21, TITLE, TEXT, Fonts.SEMIBOLD);
        // The All/On filter switch beside the title.
        drawFilter(listX1 - filterW, y0 + 12, filterW, 18);
        y0 += 40;
        float listBottom = bottom - 8;

        // Two columns once the panel is wide enough.
        int columns = listX1 - listX0 > 420 ? 2 : 1;
        if (columns != lastColumns) {
            if (lastColumns != 0) listChanged = time; // the grid re-waterfalls
            lastColumns = columns;
        }
        float gap = 6;
        float cellW = (listX1 - listX0 - gap * (columns - 1)) / columns;
        // This rounds up: 5 modules in 2 columns make 3 rows. That is 3 * 46 - 6 = 132 units,
        // since no gap follows the last row.
        int rows = (list.size() + columns - 1) / columns;
        float contentH = rows * (CARD_H + GAP) - GAP;
        if (!settingHits.isEmpty()) {
            // Setting hits add a 26-unit header allowance and 24 units per hit.
            contentH += 26 + settingHits.size() * 24;
        }
        float maxScroll = Math.max(0, contentH - (listBottom - y0));
        // Keep the keyboard-focused entry in view.
        Object follow = canvas.focus().reveal();
        if (follow != null) {
            float top = -1, entryH = CARD_H;
            int at = list.indexOf(follow);
            if (at >= 0) {
                top = at / columns * (CARD_H + GAP);
            } else {
                int setting = settingHits.indexOf(follow);
                if (setting >= 0) {
                    top = rows * (CARD_H + GAP) + 20 + setting * 24;
                    entryH = 24;
                }
            }
            if (top >= 0) {
                if (top < listScroll) {
                    listScroll = top;
                } else if (top + entryH > listScroll + (listBottom - y0)) {
                    listScroll = top + entryH - (listBottom - y0);
                }
            }
        }
        // Clamped after following the focus, so revealing an entry can never scroll past the
        // content.
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));
        listShown = Math.max(0, Math.min(listShown, maxScroll));
        ui.clip(x0, y0, x1, listBottom);
        float parent = ui.alpha();
        for (int i = 0; i < list.size(); i++) {
            float cardY = y0 - listShown + i / columns * (CARD_H + GAP);
            // Every entry joins the focus order, including ones scrolled out of view, so the arrow
            // keys can reach them.
            canvas.focus().add(list.get(i), 0);
            if (cardY + CARD_H <= y0 || cardY >= listBottom) {
                continue;
            }
            // Cards rise and fade in on a stagger from the top, 0.015 s apart.
            double age = time - listChanged - i * 0.015;
            // Each card fades in over 0.22 s with a cubic ease-out and rises 8 units as it does.
            // Card 10 starts 0.15 s after card 0.
            float show = (float) Math.max(0, Math.min(1, age / 0.22));
            float eased = 1 - (1 - show) * (1 - show) * (1 - show);
            ui.alpha(parent * eased);
            drawModuleCard(list.get(i), listX0 + i % columns * (cellW + gap),
                    cardY + (1 - eased) * 8, cellW, y0, listBottom);
        }
        ui.alpha(parent);
        // Where the setting hits begin: just below the last row of cards, as scrolled.
        float setY = y0 - listShown + rows * (CARD_H + GAP);
        if (!settingHits.isEmpty()) {
            if (setY + 20 > y0 && setY < listBottom) {
                int accent = Theme.rgb(accent());
                canvas.text("Settings", listX0 + 4, setY + 11, SMALL, 0xD0000000 | accent, Fonts.SEMIBOLD);
                float lineX = listX0 + 8 + canvas.tw("Settings", Fonts.SEMIBOLD, SMALL);
                ui.fill(lineX, setY + 11, listX1 - lineX, 1, 0, 0x40000000 | accent);
            }
            float rowY = setY + 20;
            for (ModuleManager.SettingMatch hit : settingHits) {
                // Setting hits share focus group 0 with the cards and follow them in order.
                canvas.focus().add(hit, 0);
                if (rowY + 24 > y0 && rowY < listBottom) {
                    drawSettingHit(hit, listX0 - 6, listX1 + 6, rowY, y0, listBottom);
                }
                rowY += 24;
            }
        }
        ui.unclip();
        if (maxScroll > 0) {
            float track = listBottom - y0;
            // The thumb's length is the visible fraction of the track, never below 18 units. A
            // 300-unit track over 600 units of content gives a 150-unit thumb.
            float thumb = Math.max(18, track * track / contentH);
            ui.fill(x1 - 7, y0 + (track - thumb) * listShown / maxScroll, 3, thumb, 1.5f, 0x2EFFFFFF);
        }
        // The message says "nothing is switched on" only when the On filter is the reason the grid
        // is empty, and there is no search.
        if (list.isEmpty() && settingHits.isEmpty()) {
            canvas.text(onlyOn && search.isEmpty() ? "Nothing here is switched on" : "Nothing matches",
                    listX0 + 4, y0 + 12, LABEL, DIM, Fonts.MEDIUM);
        }
    }

    private void drawFilter(float x0, float y0, float w, float h) {
        // 0 when the switch is on the left ('All'), 1 when it is on the right ('On').
        float on = hoverEase("filter", onlyOn);
        ui.fill(x0, y0, w, h, ui.corner(h / 2), surface(SHELL));
        // The knob covers exactly one half, so it never sticks out over the side you have left.
        float knob = w / 2 - 1.5f;
        ui.fill(x0 + 1.5f + (w - 3 - knob) * on, y0 + 1.5f, knob, h - 3, ui.corner((h - 3) / 2), surface(CARD_HOVER));
        // the label under the knob reads bright, the other one faint
        SimpleLook.centered(canvas, "All", x0 + w * 0.25f + 0.75f, y0 + h / 2, SMALL,
                Ui.lerpColor(TEXT, FAINT, on), Fonts.MEDIUM);
        SimpleLook.centered(canvas, "On", x0 + w * 0.75f - 0.75f, y0 + h / 2, SMALL,
                Ui.lerpColor(FAINT, TEXT, on), Fonts.MEDIUM);
        click(x0, y0, x0 + w, y0 + h, (b, px) -> {
            // The half that was clicked picks the side. Clicking the side that is already chosen
            // changes nothing and replays no animation.
            boolean next = px >= x0 + w / 2;
            if (next != onlyOn) {
                onlyOn = next;
                listScroll = 0;
                listShown = 0;
                listChanged = time;
            }
        });
    }

    private void drawModuleCard(Module module, float x, float y, float cw, float clipTop, float clipBottom) {
        float h = CARD_H;
        int accent = Theme.rgb(accent());
        float r = ui.corner(10);
        // Hover and the gear button only respond to the part of the card inside the clip, so a
        // card half scrolled under the header cannot be hovered there.
        boolean drawn = Math.min(y + h, clipBottom) > Math.max(y, clipTop);
        boolean drawnHover = drawn && inside(x, Math.max(y, clipTop), x + cw, Math.min(y + h, clipBottom));
        float hot = hoverEase(module, drawnHover);
        boolean on = module.isEnabled() || module.isAlwaysOn();
        // The open module's card is tinted and ringed with the accent.
        float open = hoverEase(module, 1, module == selected);
        int fill = Ui.lerpColor(surface(CARD), surface(CARD_HOVER), hot);
        ui.fill(x, y, cw, h, r, Ui.lerpColor(fill, 0xFF000000 | accent, 0.13f * open));
        if (open > 0.01f) {
            ui.ring(x, y, cw, h, r, 1, Math.round(128 * open) << 24 | accent);
        }
        // Keyboard focus gets a thicker accent ring than the 1-unit ring of the open module.
        if (canvas.focus().isFocused(module)) {
            ui.ring(x, y, cw, h, r, 1.5f, 0xE0000000 | Theme.rgb(accent()));
        }

        // A left click on the card toggles the module (or opens an always-on one); any other
        // button opens its settings. The switch and settings button register their own hits.
        hit(x, y, x + cw, y + h, clipTop, clipBottom, (b, px) -> {
            if (b == 1 && !module.isAlwaysOn()) {
                toggle(module);
            } else {
                open(module);
            }
        });

        float right = x + cw - 12;
        if (!module.isAlwaysOn()) {
            // The same switch the settings' Active row draws; right-clicking it opens the module.
            float swW = 26, swH = 14;
            float sx = right - swW;
            SimpleLook.switchControl(canvas, module, sx, y + (h - swH) / 2,
                    swW, swH, module.isEnabled());
            // The switch's hit area spans the card's full height and extends 3 units past the
            // switch on either side.
            hit(sx - 3, y, right + 3, y + h, clipTop, clipBottom, (b, px) -> {
                if (b == 3) {
                    open(module);
                } else {
                    toggle(module);
                }
            });
            right = sx - 7;
        }
        // The settings button, left of the switch.
        float box = 17;
        float bx = right - box;
        float btnY = y + (h - box) / 2;
        boolean gearHover = drawn && inside(bx, btnY, bx + box, btnY + box);
        float hoverG = hoverEase(module, MenuCanvas.SLOT_BUTTON, gearHover);
        // The gear tints toward the accent when hovered or while its module is open, whichever is
        // stronger.
        ui.fill(bx, btnY, box, box, ui.corner(box / 2), Ui.lerpColor(surface(CARD_HOVER), Ui.lerpColor(surface(CARD_HOVER), 0xFF000000 | accent, 0.35f), Math.max(hoverG, open)));
        canvas.icon(Icons.Icon.SLIDERS, bx + box / 2, btnY + box / 2, SMALL,
                (gearHover || module == selected) ? 0xFF000000 | accent : DIM);
        hit(bx, btnY, bx + box, btnY + box, clipTop, clipBottom, (b, px) -> open(module));

        float textX = x + 14;
        float textW = bx - 8 - textX;
        String desc = module.description();
        boolean hasDesc = desc != null && !desc.isEmpty();
        // Without a description the name is centred vertically in the card.
        float titleY = hasDesc ? y + 14 : y + h / 2;
        canvas.text(SimpleLook.fit(canvas, module.displayName(), Fonts.SEMIBOLD, LABEL, textW), textX,
                titleY, LABEL, on ? TEXT : Ui.lerpColor(DIM, TEXT, 0.35f), Fonts.SEMIBOLD);
        if (hasDesc) {
            canvas.text(SimpleLook.fit(canvas, desc, Fonts.MEDIUM, TINY, textW), textX, y + 27,
                    TINY, FAINT, Fonts.MEDIUM);
        }
        if (drawnHover) {
            hoverTitle = gearHover ? "Settings" : module.displayName();
            hoverHelp = gearHover ? "Opens " + module.displayName() + "'s settings." : module.description();
        }
    }

    /** One setting in the search results. */
    private void drawSettingHit(ModuleManager.SettingMatch hit, float x0, float x1, float y, float clipTop, float clipBottom) {
        Module module = hit.module();
        Setting<?> setting = hit.setting();
        int accent = Theme.rgb(accent());
        boolean hover = overRow(x0, x1, y, clipTop, clipBottom);
        float left = x0 + 6;
        float right = x1 - 6;
        float hot = hoverEase(setting, 1, hover);
        // The row stays tinted while the setting it opened is the one in the spotlight.
        boolean open = module == selected && spotlight == setting;
        if (canvas.focus().isFocused(hit)) {
            ui.ring(left, y + 1, right - left, 22, 8, 1.5f, 0xE0000000 | accent);
        }
        if (open || hot > 0.01f) {
            ui.fill(left, y + 1, right - left, 22, 8, (open ? 42 : Math.round(28 * hot)) << 24 | accent);
        }
        canvas.icon(Icons.Icon.SLIDERS, left + 14, y + 12, 9, 0xE6000000 | accent);
        // The setting name gets its full width but no more than the space left after the module
        // name, and never less than 64% of the space. The module name is fitted into the rest.
        float space = right - left - 24 - 10 - 8;
        float settingW = Math.min(canvas.tw(setting.name(), Fonts.MEDIUM, LABEL),
                Math.max(space - canvas.tw(module.displayName(), Fonts.MEDIUM, TINY), space * 0.64f));
        String moduleName = SimpleLook.fit(canvas, module.displayName(), Fonts.MEDIUM, TINY, space - settingW);
        canvas.text(moduleName, right - 10 - canvas.tw(moduleName, Fonts.MEDIUM, TINY),
                y + 12, TINY, FAINT, Fonts.MEDIUM);
        // the setting is the primary line: it names what you were looking for
        canvas.text(SimpleLook.fit(canvas, setting.name(), Fonts.MEDIUM, LABEL, settingW + 0.5f),
                left + 24, y + 12, LABEL, Ui.lerpColor(0xFFFFFFFF, 0xFF000000 | accent, 0.55f), Fonts.MEDIUM);
        if (hover) {
            hoverTitle = setting.name() + " in " + module.displayName();
            hoverHelp = (setting.description() != null && !setting.description().isEmpty()
                    ? setting.description() + " " : "") + "Click to open it.";
        }
        // Clickable only where the row is visible.
        hit(x0, y, x1, y + 24, clipTop, clipBottom, (b, px) -> openSetting(module, setting));
    }

    /** Open a module's settings centred on the one setting you asked for. */
    private void openSetting(Module module, Setting<?> setting) {
        open(module);
        // Spotlight the row that is actually shown for this setting.
        spotlight = SettingsPane.shownSetting(module, setting);
        spotlightAt = time;
        // The scroll itself is applied in drawSettingsBody, once the panel's height is known.
        scrollToSpotlight = true;
    }

    /** Close the settings window: Escape does the same. */
    private void back() {
        selected = null;
        focusedClick = null;
        spotlight = null;
        // Ends any field edit and any waiting keybind, so neither carries over to another module.
        session.edit(null);
        session.stopListening();
        picker = null;
        listChanged = time; // the grid eases back in under the closing panel
    }

    private void toggle(Module module) {
        module.toggle();
        UiSounds.toggle(module.isEnabled());
        toggledAt.put(module, time);
    }

    /** Open a module's settings in the right panel, loading its payload first if it is lazy. */
    private void open(Module module) {
        // Opening the module that is already open does not replay the slide, but it still resets
        // scroll, edits and the picker.
        boolean diving = selected != module;
        if (diving) {
            settingsChanged = time; // the panel glides in rather than materialising
        }
        if (module instanceof LazyPayloadModule lazy) {
            lazy.load();
        }
        selected = module;
        focusedClick = null;
        settingsScroll = 0;
        settingsShown = 0;
        spotlight = null;
        session.edit(null);
        session.stopListening();
        picker = null;
    }

    // ---- settings panel ---------------------------------------------------------------

    private void drawSettings(float x0, float y0, float x1, float bottom) {
        Module module = selected;
        // Slide in a little from the right while fading in.
        float t = (float) Math.max(0, Math.min(1, (time - settingsChanged) / 0.25));
        float settle = 1 - (1 - t) * (1 - t) * (1 - t);
        float fade = ui.alpha();
        ui.alpha(fade * settle);
        drawSettingsBody(module, x0 + (1 - settle) * 12, y0, x1 + (1 - settle) * 12, bottom);
        ui.alpha(fade);
    }

    private void drawSettingsBody(Module module, float x0, float y0, float x1, float bottom) {
        y0 += 12;
        int accent = Theme.rgb(accent());

        // Close button, top right.
        float bx = x1 - 12 - 22;
        boolean backHover = inside(bx, y0 + 1, bx + 22, y0 + 23);
        matteButton(bx, y0 + 1, 22, hoverEase("close", backHover), false);
        canvas.icon(Icons.Icon.CLOSE, bx + 11, y0 + 12, 9, backHover ? 0xFF000000 | accent : TEXT);
        click(bx, y0 + 1, bx + 22, y0 + 23, (b, x) -> back());
        if (backHover) {
            hoverTitle = "Close";
            hoverHelp = "Closes " + module.displayName() + "'s settings.";
        }

        // Header: the category's icon on an accent tile, the module's name, and its category
        // on a second line.
        float rail0 = x0 + 12, rail1 = x1 - 12;
        rail0 += 2;
        rail1 -= 2;
        float box = 24;
        ui.fill(rail0, y0, box, box, ui.corner(7), Ui.lerpColor(surface(CARD), 0xFF000000 | accent, 0.20f));
        canvas.icon(Icons.of(module.category()), rail0 + box / 2, y0 + box / 2, 12, 0xFF000000 | accent);

        // The two lines sit slightly apart around the tile's centre.
        float titleBase = y0 + 8 - 0.7475f;
        canvas.text(SimpleLook.fit(canvas, module.displayName(), Fonts.SEMIBOLD, TITLE, bx - 6 - (rail0 + 32)),
                rail0 + 32, titleBase, TITLE, TEXT, Fonts.SEMIBOLD);
        String cat = module.category().displayName();
        canvas.text(cat, rail0 + 32, y0 + 8 + 11 + 0.7475f, TINY, FAINT, Fonts.MEDIUM);
        y0 += 32;

        // Description, at most four wrapped lines.
        float descY = y0;
        // Each description line takes 11 units. Anything past the fourth line is not shown.
        List<String> lines = module.description().isEmpty() ? List.of()
                : canvas.wrap(module.description(), rail1 - rail0, SMALL);
        for (String line : lines.subList(0, Math.min(4, lines.size()))) {
            canvas.text(line, rail0, descY + 4, SMALL, DIM, Fonts.MEDIUM);
            descY += 11;
        }
        y0 = descY + 12;
        float cardBottom = bottom - 8;

        // An open target picker replaces the settings rows.
        if (picker != null) {
            drawPicker(rail0, rail1, y0, cardBottom);
            return;
        }

        // Rebuilt every frame, so a setting whose visibility changes appears or disappears at
        // once.
        List<Object> items = buildItems(module);
        float contentH = 0;
        for (Object item : items) {
            // Headers are 20 units and rows 24. The spotlight, focus and drawing loops all use the
            // same heights, so their offsets agree.
            contentH += item instanceof Header ? 20 : 24;
        }
        // Runs once. It places the row's middle (offset + 12) at the viewport's centre. With the
        // row at 200 and a 300-unit viewport the target is 62, clamped below. If the spotlight is
        // not among the items, the scroll is left as it was.
        if (scrollToSpotlight) {
            scrollToSpotlight = false;
            float target = 0;
            for (Object item : items) {
                if (item == spotlight) {
                    settingsScroll = target + 12 - (cardBottom - y0) / 2;
                }
                target += item instanceof Header ? 20 : 24;
            }
        }
        // Keyboard focus sets the scroll target; the spring does the easing.
        Object follow = canvas.focus().reveal();
        if (follow != null) {
            float offset = 0;
            for (Object item : items) {
                float height = item instanceof Header ? 20 : 24;
                if (item == follow) {
                    if (offset < settingsScroll) {
                        // Stops 20 units short, so the header above the row stays in view.
                        settingsScroll = Math.max(0, offset - 20);
                    } else if (offset + height > settingsScroll + (cardBottom - y0)) {
                        settingsScroll = offset + height - (cardBottom - y0);
                    }
                }
                offset += height;
            }
        }
        settingsScroll = Math.max(0, Math.min(settingsScroll, Math.max(0, contentH - (cardBottom - y0))));
        settingsShown = Math.max(0, Math.min(settingsShown, Math.max(0, contentH - (cardBottom - y0))));

        // the rows strip is a scroll viewport like the grid: clip it, scroll by settingsShown
        ui.clip(rail0 - 6, y0, rail1 + 6, cardBottom);
        float rowY = y0 - settingsShown;
        // Only a focused row that is drawn this frame sets this, so Enter never presses a handler
        // left over from an earlier frame or another module.
        focusedClick = null;
        for (Object item : items) {
            float rowH = item instanceof Header ? 20 : 24;
            if (!(item instanceof Header)) {
                // Headers are drawn but never take focus.
                canvas.focus().add(item, FOCUS_SETTINGS);
            }
            if (rowY + rowH <= y0 || rowY >= cardBottom) {
                rowY += rowH;
                continue;
            }
            if (item instanceof Header h) {
                canvas.text(h.title(), rail0, rowY + 13, SMALL, FAINT, Fonts.SEMIBOLD);
            } else {
                // The setting opened from a search hit is highlighted, then fades.
                if (spotlight != null && item == spotlight) {
                    // The highlight holds at full strength for 0.9 s, then fades over 1.4 s. At
                    // 1.6 s the fade is halfway, for an alpha of 24.
                    float age = (float) Math.max(0, time - spotlightAt - 0.9); // holds a beat, then settles
                    float alpha = (float) (1 - age / 1.4);
                    if (alpha > 0) {
                        ui.fill(rail0 - 6, rowY + 1, rail1 - rail0 + 12, 22, 8, Math.round(48 * alpha) << 24 | accent);
                    }
                }
                drawSettingRow(module, item, rail0, rail1, rowY, y0, cardBottom);
            }
            rowY += rowH;
        }
        ui.unclip();
    }

    // ---- entity picker ----------------------------------------------------------------

    private void openPicker(EntitySelection picker) {
        // Each opening starts with an empty filter, at the top of the list, with any field edit
        // ended.
        this.picker = picker;
        pickerTerm.clear();
        pickerScroll = 0;
        pickerShown = 0;
        session.edit(null);
    }

    private List<EntityCatalog.Entry> pickerResults() {
        return EntityPicker.results(picker, pickerTerm.text());
    }

    private void drawPicker(float x0, float x1, float y0, float bottom) {
        EntitySelection picker = this.picker;
        List<EntityCatalog.Entry> matches = pickerResults();
        int accent = Theme.rgb(accent());

        canvas.text(picker.name(), x0, y0 + 12, LABEL, TEXT, Fonts.SEMIBOLD);
        String sub = picker.count() + " selected";
        canvas.text(sub, x0 + canvas.tw(picker.name(), Fonts.SEMIBOLD, LABEL) + 8, y0 + 12, SMALL, FAINT, Fonts.MEDIUM);

        // Done, None and All sit at the top right.
        pill("picker-done", "Done", x1 - 46, x1, y0, y0, bottom, () -> this.picker = null);
        pill("picker-none", "None", x1 - 92, x1 - 50, y0, y0, bottom, picker::clear);
        // 'All' adds what is listed: on a filtered list it ticks the matches, not the whole
        // catalogue behind them.
        pill("picker-all", "All", x1 - 138, x1 - 96, y0, y0, bottom, () -> {
            // The current selection is copied first, so ticking the matches never drops what was
            // already chosen.
            List<String> ids = new ArrayList<>(picker.get());
            matches.forEach(entry -> ids.add(entry.id()));
            picker.setAll(ids);
        });

        // The filter field spans the full width.
        float fieldY = y0 + 24 + 2, fieldH = 16;
        String term = pickerTerm.text();
        ui.fill(x0, fieldY, x1 - x0, fieldH, fieldH / 2, FIELD);
        ToDoubleFunction<String> measure = text -> canvas.tw(text, Fonts.MEDIUM, SMALL);
        FieldView.Window view = pickerTerm.view().follow(term, pickerTerm.caret(), measure, x1 - x0 - 16);
        pickerTerm.drewLine(x0 + 8, view, measure);
        canvas.text(term.isEmpty() ? "Type to filter" : view.text(), x0 + 8, fieldY + fieldH / 2, SMALL,
                term.isEmpty() ? FAINT : TEXT, Fonts.MEDIUM);
        // Unlike the search field, the caret here is only drawn once there is text.
        if (!term.isEmpty() && time % 1 < 0.55) {
            canvas.text("|", x0 + 8 + canvas.tw(view.text().substring(0, view.caret()), Fonts.MEDIUM, SMALL),
                    fieldY + fieldH / 2, SMALL, TEXT, Fonts.MEDIUM);
        }
        click(x0, fieldY, x1, fieldY + fieldH, (b, px) -> pickerTerm.place(px, 0.0));

        float listTop = fieldY + fieldH + 6;
        float row = 18;
        // Each entry is 18 units high.
        float maxScroll = Math.max(0, matches.size() * row - (bottom - listTop));
        pickerScroll = Math.max(0, Math.min(pickerScroll, maxScroll));
        pickerShown = Math.max(0, Math.min(pickerShown, maxScroll));
        ui.clip(x0 - 6, listTop, x1 + 6, bottom);
        for (int i = 0; i < matches.size(); i++) {
            float ry = listTop + i * row - pickerShown;
            if (ry + row <= listTop || ry >= bottom) {
                continue;
            }
            EntityCatalog.Entry entry = matches.get(i);
            boolean on = picker.has(entry.id());
            if (inside(x0 - 6, Math.max(ry, listTop), x1 + 6, Math.min(ry + row, bottom))) {
                ui.fill(x0 - 6, ry + 1, x1 - x0 + 12, row - 2, 7, HOVER);
            }
            // checkbox, in the accent when ticked
            float cy = ry + row / 2;
            ui.fill(x0, cy - 5, 10, 10, 3, on ? 0xFF000000 | accent : FIELD);
            if (on) {
                canvas.icon(Icons.Icon.CHECK, x0 + 5, cy, 7, 0xFFFFFFFF);
            }
            float nameX = x0 + 17;
            boolean drawCell = ry >= listTop && ry + row <= bottom;
            // Entity pickers show the mob's head, item and block pickers the item icon, each
            // only on fully visible rows.
            if (!picker.isItems() && !picker.isBlocks()) {
                if (drawCell && graphics != null) {
                    float mx0 = ui.mapX(nameX), my0 = ui.mapY(ry + 2);
                    // Both icon kinds are sized in screen pixels: the 14-unit cell times scale.
                    float size = (row - 4) * scale;
                    MobHeads.draw(graphics, entry.id(), mx0, my0, mx0 + size, my0 + size);
                }
                nameX += row;
            }
            if (picker.isItems() || picker.isBlocks()) {
                if (drawCell) {
                    ItemStack stack = picker.isBlocks()
                            ? BlockCatalog.icon(entry.id())
                            : ItemCatalog.stack(entry.id());
                    if (!stack.isEmpty() && graphics != null) {
                        Matrix3x2fStack pose = graphics.pose();
                        pose.pushMatrix();
                        pose.translate(ui.mapX(nameX), ui.mapY(ry + 2));
                        // Items render at 16 pixels. At scale 1 this scales them by 14/16 = 0.875
                        // to fit the cell.
                        float itemScale = (row - 4) * scale / 16;
                        pose.scale(itemScale, itemScale);
                        graphics.item(stack, 0, 0);
                        pose.popMatrix();
                    }
                }
                nameX += row;
            }
            // category sits as the right column; the name takes what remains, ellipsised
            String category = entry.category();
            float categoryW = canvas.tw(category, Fonts.MEDIUM, TINY);
            String name = SimpleLook.fit(canvas, entry.name(), Fonts.MEDIUM, SMALL, x1 - categoryW - 10 - nameX);
            canvas.text(name, nameX, cy, SMALL, on ? TEXT : DIM, Fonts.MEDIUM);
            canvas.text(category, x1 - categoryW, cy, TINY, FAINT, Fonts.MEDIUM);

            hit(x0 - 6, ry, x1 + 6, ry + row, listTop, bottom, (b, px) -> picker.toggle(entry.id()));
        }
        ui.unclip();
    }

    /** A section header in the settings list. */
    private record Header(String title) {
    }

    /**
     * The items are Header records, the strings "enabled" and "edithud", and Setting objects.
     * Their order is both the drawing order and the keyboard focus order.
     */
    private List<Object> buildItems(Module module) {
        List<Object> items = new ArrayList<>();
        // Module controls first: the enable switch and the keybind, plus the HUD editor for
        // HUD modules.
        items.add(new Header("Controls"));
        // Always-on modules get neither the enable switch nor a keybind row.
        if (!module.isAlwaysOn()) {
            items.add("enabled");
            items.add(module.keybind());
        }
        if (module instanceof HudModule) {
            items.add("edithud");
        }
        // The module's own groups in order, hidden settings left out and empty groups dropped.
        List<List<Setting<?>>> groups = module.groups();
        for (int g = 0; g < groups.size(); g++) {
            List<Setting<?>> shown = new ArrayList<>();
            for (Setting<?> setting : groups.get(g)) {
                if (setting.isVisible()) {
                    shown.add(setting);
                }
            }
            if (shown.isEmpty()) {
                continue;
            }
            String title = module.groupTitle(g);
            // Groups with a missing or blank title are headed "Settings".
            items.add(new Header(title != null && !title.isBlank() ? title : "Settings"));
            items.addAll(shown);
        }
        return items;
    }

    private void drawSettingRow(Module module, Object item, float x0, float x1, float y, float clipTop, float clipBottom) {
        boolean hover = overRow(x0 - 6, x1 + 6, y, clipTop, clipBottom);
        boolean focused = canvas.focus().isFocused(item);
        // the focus marker the arrow keys move
        if (focused) {
            // The focus ring is clamped to the visible part of the row, like the hover wash below.
            float visibleTop = Math.max(y, clipTop);
            float height = Math.min(y + 24, clipBottom) - visibleTop;
            ui.ring(x0 - 6, visibleTop + 1, x1 - x0 + 12, height - 2, 8, 1.5f, 0xE0000000 | Theme.rgb(accent()));
        }
        // The enable row eases on its module's own key.
        float hot = "enabled".equals(item)
                ? hoverEase(module, 4, hover) : hoverEase(item, hover);
        if (hot > 0.01f) {
            // Clamp the highlight to the visible part of the row.
            float hy0 = Math.max(y, clipTop);
            float hy1 = Math.min(y + 24, clipBottom);
            ui.fill(x0 - 6, hy0 + 1, x1 - x0 + 12, hy1 - hy0 - 2, 8, Ui.lerpColor(0, HOVER, hot));
        }
        float primaryY = y + 12;
        // The control starts at 44% of the row, leaving at least 60 units for it. A 300-unit row
        // gives min(240, 132) = 132.
        float valueX = x0 + Math.min(x1 - x0 - 60, Math.round((x1 - x0) * 0.44f));

        if ("enabled".equals(item)) {
            // The same switch the module cards use.
            canvas.text("Active", x0, primaryY, 9.5f, TEXT, Fonts.MEDIUM);
            SimpleLook.switchControl(canvas, module, x1 - 26, y + 5, 26, 14, module.isEnabled());
            // The enable row toggles its module directly, without recording it in toggledAt.
            Click onEnable = (b, px) -> {
                module.toggle();
                UiSounds.toggle(module.isEnabled());
            };
            hit(x0, y, x1, y + 24, clipTop, clipBottom, onEnable);
            if (focused) {
                focusedClick = onEnable;
            }
            if (hover) {
                hoverTitle = "Active";
                hoverHelp = "Turn the module on or off. Right-clicking it in the list does the same.";
            }
            return;
        }
        if ("edithud".equals(item)) {
            canvas.text("HUD layout", x0, primaryY, 9.5f, TEXT, Fonts.MEDIUM);
            // Same action for mouse and keyboard.
            Runnable openHud = () -> TempleNzClient.openHudEditor(returnScreen);
            pill(item, "Edit HUD", valueX, x1, y, clipTop, clipBottom, openHud);
            if (focused) {
                focusedClick = (b, px) -> openHud.run();
            }
            if (hover) {
                hoverTitle = "HUD layout";
                hoverHelp = "Opens Edit HUD: drag the widgets to move them and scroll over one to resize it.";
            }
            return;
        }
        Setting<?> setting = (Setting<?>) item;
        // Identity check: only the module's own bind object counts, not any other keybind setting.
        boolean moduleKey = item == module.keybind();
        // The module's own keybind is labelled 'Keybind'; other keybinds keep their full name.
        String labelText = item instanceof KeybindSetting ? (moduleKey ? "Keybind" : setting.name())
                : SimpleLook.fit(canvas, setting.name(), Fonts.MEDIUM, LABEL, valueX - x0 - 8);
        canvas.text(labelText, x0, primaryY, 9.5f, TEXT, Fonts.MEDIUM);
        // Keybind rows set no hover help here.
        if (hover && !(item instanceof KeybindSetting)) {
            hoverTitle = setting.name();
            hoverHelp = setting.description();
        }

        // The control itself is drawn by the shared setting widgets.
        SettingRow row = settingRow;
        row.look = Look.SIMPLE;
        row.label = setting.name();
        row.moduleKey = moduleKey;
        row.hovered = hover;
        row.hitLeft = x0;
        row.hitRight = x1;
        row.left = x0;
        row.right = x1;
        row.y = y;
        row.h = 24;
        row.controlX = valueX;
        row.top = clipTop;
        row.bottom = clipBottom;
        row.primary = null;
        SettingWidgets.draw(row, setting);
        if (focused && row.primary != null) {
            // Keyboard activation presses the control's primary handler.
            MenuCanvas.Handler activate = row.primary;
            // Keyboard activation passes 0 as the handler's third coordinate.
            focusedClick = (b, px) -> activate.press(b, px, 0);
        }
    }

    /** The theme's primary colour. */
    private static int accent() {
        return Theme.primary();
    }

    /** Register a hit only on the part of it inside the clip. */
    private void hit(float left, float top, float right, float bottom, float clipTop, float clipBottom, Click c) {
        // A hit entirely outside the clip registers nothing.
        float y0 = Math.max(top, clipTop), y1 = Math.min(bottom, clipBottom);
        if (y1 > y0) {
            click(left, y0, right, y1, c);
        }
    }

    private void click(float left, float top, float right, float bottom, Click c) {
        // Returns no drag, so a click on these areas always counts as a tap in mouseClicked.
        canvas.hit(left, top, right - left, bottom - top, (b, x, y) -> {
            c.press(b, x);
            return null;
        });
    }

    private boolean overRow(float left, float right, float y, float clipTop, float clipBottom) {
        // Rows are ROW (24) units high, and only their visible part is hoverable.
        float y0 = Math.max(y, clipTop), y1 = Math.min(y + ROW, clipBottom);
        return y1 > y0 && inside(left, y0, right, y1);
    }

    private void openFullMenu(Module module) {
        // Hands the module over to the full menu.
        TempleNzClient.openGlassMenu(returnScreen, module);
    }

    private float hoverEase(Object key, boolean on) {
        return hoverEase(key, MenuCanvas.SLOT_HOVER, on);
    }

    /** {@code group} separates simultaneous animations on one key (hover, selection). */
    private float hoverEase(Object key, int group, boolean on) {
        // Every hover and selection fade on this screen shares the same rate of 16.
        return canvas.ease(key, group, on, 16, true);
    }

    /**
     * Only the fields set here change. The rest of the shared row keeps what the last setting row
     * left in it.
     */
    private void pill(Object key, String label, float x0, float x1, float y, float clipTop, float clipBottom, Runnable action) {
        SettingRow row = settingRow;
        row.look = Look.SIMPLE;
        row.y = y;
        row.h = 24;
        row.top = clipTop;
        row.bottom = clipBottom;
        SimpleLook.pill(row, key, label, x0, x1, action);
    }

    // ---- input ------------------------------------------------------------------------

    private boolean inside(float x0, float y0, float x1, float y1) {
        // Half-open: the left and top edges are inside, the right and bottom edges are not, so
        // adjacent areas never both match.
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // While a bind waits for input, a bindable mouse button becomes the bind. Any other click
        // cancels the wait and is then handled as usual.
        if (session.listening() != null && KeyNames.bindable(click.button())) {
            session.listening().set(KeyNames.mouse(click.button()));
            session.stopListening();
            return true;
        }
        session.stopListening();
        searchFocused = false;
        // Using the mouse hides the keyboard focus marker.
        canvas.focus().hide();
        double mx = click.x() / scale;
        double my = click.y() / scale;
        // Hits were registered in design units, so the click is converted to design units the same
        // way.
        MenuCanvas.Hit hit = canvas.hitAt(mx, my);
        if (hit != null) {
            // A handler that returns a drag keeps receiving moves until the button is released.
            activeDrag = hit.handler().press(click.button(), mx, my);
            // A plain click taps; starting a drag stays silent.
            if (activeDrag == null) {
                UiSounds.tap();
            }
            return true;
        }
        // A click on empty space ends any field edit.
        session.edit(null);
        // Clicks are always consumed, so nothing behind the menu receives them.
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (activeDrag != null) {
            activeDrag.move(click.x() / scale, click.y() / scale);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (activeDrag != null) {
            activeDrag.release();
            activeDrag = null;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // One notch scrolls two rows (48 units). Scrolling up (positive scrollY) lowers the
        // offset. Each panel clamps its own offset when it is drawn.
        float rows = (float) (-scrollY * ROW * 2);
        double x = mx / scale;
        // Scroll the panel under the cursor, judged by the panel edges of the last drawn frame;
        // an open picker takes the whole settings column.
        if (x >= setX0 && picker != null) {
            pickerScroll += rows;
        } else if (x >= setX0) {
            settingsScroll += rows;
        } else if (x >= listX0) {
            listScroll += rows;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        boolean ctrl = (key.modifiers() & 0xC0) != 0; // either Ctrl key
        // Cleared on every key. Only the branches below that fully handle a key set it again.
        swallowChar = false;
        // A bind waiting for a key: Escape, Backspace or Delete unbind, anything else binds.
        if (session.listening() != null) {
            swallowChar = true;
            if (code == 41 || code == 42 || code == 76) { // escape, backspace, delete
                session.listening().set(-1);
            // A module's bind never captures the menu key.
            } else if (!(session.listeningModule() && TempleNzClient.isMenuKey(key))) {
                session.listening().set(code);
            }
            // a bind going through closes its prompt
            session.stopListening();
            return true;
        }
        // A field being edited takes the key first.
        if (session.editKey(code, ctrl, minecraft.keyboardHandler::getClipboard)) {
            return true;
        }
        if (picker != null) {
            // Escape or Enter closes the picker; every other key edits its filter.
            if (code == 41 || code == 40 || code == 88) { // escape, enter, keypad enter
                picker = null;
            } else if (pickerTerm.key(code, ctrl) == TextInput.Result.CHANGED) {
                // The target jumps to the top of the new results, and the drawn offset eases after
                // it.
                pickerScroll = 0;
            }
            return true;
        }

        // Escape first closes an open module's settings. Only an Escape with no module open falls
        // through to onClose.
        if (code == 41 && selected != null) {
            back();
            return true;
        }
        if (code != 41 && !TempleNzClient.isMenuKey(key)) {
            // A non-empty search field takes its editing keys first.
            if (!search.isEmpty()) {
                TextInput.Result r = search.key(code, ctrl);
                if (r != TextInput.Result.IGNORED) {
                    if (r == TextInput.Result.CHANGED) {
                        listScroll = 0;
                    }
                    return true;
                }
            }
            // Then keyboard navigation.
            boolean shift = (key.modifiers() & 3) != 0; // either Shift key
            if (navigate(code, ctrl, shift)) {
                return true;
            }
            return super.keyPressed(key);
        }
        // Reached by Escape with no module open, or by the menu key.
        onClose();
        return true;
    }

    /** Keyboard navigation over the module grid and the settings rows. */
    private boolean navigate(int code, boolean ctrl, boolean shift) {
        // An open target picker handles its own keys.
        if (picker != null) {
            return false;
        }
        FocusOrder nav = canvas.focus();
        Object focused = nav.focused();
        // Settings keys apply only while the focus marker is showing, a module is open and the
        // focus is in the settings group.
        boolean inSettings = nav.visible() && selected != null && nav.focusedGroup() == FOCUS_SETTINGS;
        switch (code) {
            case 79, 80 -> { // right, left
                int dir = code == 79 ? 1 : -1;
                if (inSettings) {
                    // In the settings, left and right change the focused value instead of moving
                    // the focus. Shift is passed along.
                    SettingWidgets.adjust(focused, dir, shift);
                } else {
                    nav.stepInGroup(dir);
                }
            }
            case 81, 82 -> { // down, up
                int dir = code == 81 ? 1 : -1;
                // in the grid a vertical step skips a whole row of columns
                int steps = focused instanceof Module && !inSettings ? Math.max(1, lastColumns) : 1;
                for (int i = 0; i < steps; i++) {
                    nav.stepInGroup(dir);
                }
            }
            case 43 -> { // tab
                if (selected == null) {
                    // With no module open, Tab moves through every entry. With one open, it jumps
                    // between the grid and the settings.
                    nav.step(shift ? -1 : 1);
                } else {
                    nav.stepGroup(shift ? -1 : 1);
                }
            }
            case 40, 44, 88 -> { // enter, space, keypad enter
                // Space types into a non-empty search instead.
                if (!nav.visible() || (code == 44 && !search.isEmpty())) {
                    return false;
                }
                // Space also arrives as a character: drop it.
                swallowChar = code == 44;
                if (inSettings) {
                    if (focusedClick != null && !(focused instanceof NumberSetting)) {
                        // Number settings are left out, because the arrow keys adjust them. Other
                        // rows are pressed with button 1 at the canvas's far right.
                        focusedClick.press(1, canvas.designW());
                    }
                } else if (focused instanceof Module module) {
                    // Ctrl or Shift opens the module instead of toggling it. Always-on modules
                    // always open.
                    if (module.isAlwaysOn() || ctrl || shift) {
                        open(module);
                    } else {
                        toggle(module);
                    }
                } else if (focused instanceof ModuleManager.SettingMatch hit) {
                    openSetting(hit.module(), hit.setting());
                }
            }
            case 74 -> nav.edge(false); // home
            case 77 -> nav.edge(true); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // Characters are consumed even when rejected, so none reach the screen behind.
        if (!input.isAllowedChatCharacter() || session.listening() != null) {
            return true; // swallowed, also while a bind prompt is open
        }
        // The character of a key that was already handled is dropped.
        if (swallowChar) {
            swallowChar = false;
            return true;
        }
        // A field being edited takes the character first.
        if (session.editType(input.codepointAsString())) {
            return true;
        }
        // With the picker open, typing filters it.
        if (picker != null) {
            if (pickerTerm.type(input.codepointAsString())) {
                pickerScroll = 0; // a new result set starts at its top
            }
            return true;
        }
        // Otherwise typing goes to the search.
        if (search.type(input.codepointAsString())) {
            canvas.focus().hide();
            listScroll = 0;
            listChanged = time;
            selected = null;
        }
        return true;
    }

}
