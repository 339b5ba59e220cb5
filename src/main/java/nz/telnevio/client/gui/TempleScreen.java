package nz.telnevio.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.compat.Input;
import nz.telnevio.client.gui.popup.ConfigLibraryPopup;
import nz.telnevio.client.gui.popup.ConfirmDialog;
import nz.telnevio.client.gui.popup.SuggestionIntro;
import nz.telnevio.client.gui.popup.SuggestionPopup;
import nz.telnevio.client.gui.popup.ThemePopup;
import nz.telnevio.client.gui.widget.EntityPicker;
import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.gui.widget.Panel;
import nz.telnevio.client.gui.widget.SettingsPane;
import nz.telnevio.client.gui.widget.SettingsSession;
import nz.telnevio.client.gui.widget.TextInput;
import nz.telnevio.client.gui.widget.ToggleSplash;
import nz.telnevio.client.input.KeyNames;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.Setting;
import nz.telnevio.setting.SettingHistory;

/**
 * The glass menu: a floating panel per category on a {@link MenuCanvas}, the settings window of
 * one module ({@link SettingsPane}), the popups (suggestions, themes, the config library and its
 * confirmations) and the HUD editor. It can also carry one popup alone over another screen
 * ({@link #popupOnly}). Everything is drawn again each frame in design units, registering its
 * click areas as it goes; later areas win.
 */
public final class TempleScreen extends Screen implements Panel.PanelHost, SettingsPane.Host {
    /** Height of the top bar, in design units. */
    private static final float BAR = 30;

    private final ModuleManager modules;
    private final ConfigManager config;
    private final Ui ui;
    private final DoubleSupplier menuScale;
    private final Screen parent;
    private final MenuCanvas canvas;
    private final SettingsSession session = new SettingsSession();
    private final SettingsPane pane;
    private final ToggleSplash splash = new ToggleSplash();
    /** Category panels in drawing order: the last one is on top. */
    private final List<Panel> panels = new ArrayList<>();
    private final Panel searchPanel = new Panel(null, "search");
    private final TextInput search = new TextInput(40, false);

    private final SuggestionIntro intro;
    private final SuggestionPopup suggestion;
    private final ThemePopup themes;
    private final ConfirmDialog confirm;
    private final ConfigLibraryPopup library;

    /** Set by {@link #popupOnly}: no menu is drawn and the screen closes with its popup. */
    private boolean popupOnly;
    private boolean editingHud;
    /** Panels are placed on the first frame, once the design size is known. */
    private boolean laidOut;
    /** A settings page asked for before the first frame. */
    private Module pendingSettings;

    /** The open name picker, drawn as a popup over the menu. */
    private EntitySelection picker;
    private final TextInput pickerTerm = new TextInput(40, false);
    private float pickerScroll;

    private MenuCanvas.Drag activeDrag;
    private boolean hudDragging;
    /** Set when a key already did its job, so the character it also produces is dropped. */
    private boolean swallowChar;
    private double time;
    private long lastNanos = System.nanoTime();
    private float scale = 1;

    public TempleScreen(ModuleManager modules, ConfigManager config, Ui ui, DoubleSupplier menuScale,
                        Screen parent, boolean intro) {
        super(Component.literal("Temple.nz"));
        this.modules = modules;
        this.config = config;
        this.ui = ui;
        this.menuScale = menuScale;
        this.parent = parent;
        this.canvas = new MenuCanvas(ui);
        this.pane = new SettingsPane(canvas, config, session, this);
        this.suggestion = new SuggestionPopup(canvas);
        this.intro = new SuggestionIntro(canvas, intro, suggestion::open);
        this.themes = new ThemePopup(canvas, modules);
        this.confirm = new ConfirmDialog(canvas);
        this.library = new ConfigLibraryPopup(canvas, modules, config, confirm);
        for (Category category : Category.values()) {
            panels.add(new Panel(category, category.name().toLowerCase(Locale.ROOT)));
        }
    }

    // ---- what the menu's callers ask for ----------------------------------------------

    /** Show only the popup of this kind over the parent; the screen closes with it. */
    public void popupOnly(String kind) {
        popupOnly = true;
        popup(kind);
    }

    /** Opens a popup over the menu: intro, suggestion, themes, library or publish. */
    private void popup(String kind) {
        switch (kind) {
            case "intro" -> intro.show();
            case "suggestion", "suggest" -> suggestion.open();
            case "themes", "theme" -> themes.open();
            case "library", "configs" -> library.openLibrary();
            case "publish" -> library.openPublish();
            default -> TempleNzClient.LOGGER.warn("No popup named {}", kind);
        }
    }

    /** Switches to the HUD editor: the menu steps aside and the HUD widgets can be dragged. */
    public void editHud() {
        editingHud = true;
        pane.close();
        picker = null;
    }

    public boolean isEditingHud() {
        return editingHud;
    }

    /** Opens the settings window on {@code module}. */
    public void showSettings(Module module) {
        pendingSettings = module;
    }

    /** Drives the menu by name, as a person would: search, settings, popups and the library's
     *  own steps. */
    public void showcase(String command, String target) {
        switch (command) {
            case "search" -> {
                search.clear();
                search.type(target);
            }
            case "settings" -> {
                Module module = modules.byName(target);
                if (module != null) showSettings(module);
            }
            case "popup" -> popup(target);
            case "hud" -> editHud();
            case "sorts" -> library.showSorts();
            case "sort" -> library.sortBy(target);
            case "open" -> library.openByCode(target);
            case "fill" -> library.fillPublish(target, null);
            case "publishNow" -> library.publishNow();
            default -> TempleNzClient.LOGGER.warn("No menu showcase command {}", command);
        }
    }

    // ---- Panel.PanelHost and SettingsPane.Host ----------------------------------------

    @Override public ModuleManager modules() { return modules; }

    @Override public String searchTerm() { return search.text(); }

    @Override public Module settingsModule() { return pane.module(); }

    @Override public Setting<?> spotlight() { return pane.spotlight(); }

    @Override public ToggleSplash splash() { return splash; }

    @Override public MenuCanvas canvas() { return canvas; }

    @Override
    public void toggle(Module module) {
        module.toggle();
        UiSounds.toggle(module.isEnabled());
        splash.toggled(module);
    }

    @Override
    public void toggleModule(Module module) {
        toggle(module);
    }

    @Override
    public void toggle(BoolSetting setting) {
        setting.toggle();
        UiSounds.toggle(setting.get());
    }

    /** Right-click on a row: a HUD module opens the HUD editor, any other its settings. */
    @Override
    public void openSettings(Module module) {
        if (module instanceof HudModule) editHud();
        else pane.toggle(module);
    }

    @Override
    public void openSetting(Module module, Setting<?> setting) {
        pane.jumpTo(module, setting);
    }

    @Override
    public void openPicker(EntitySelection setting) {
        picker = setting;
        pickerTerm.clear();
        pickerScroll = 0;
        session.edit(null);
    }

    @Override
    public void hover(Object target, String name, String description) {
        canvas.hover(target, name, description);
    }

    @Override
    public void closed() {
        UiSounds.panel(false);
    }

    /** Brings a panel to the top. */
    @Override
    public void raise(Panel panel) {
        panels.remove(panel);
        panels.add(panel);
    }

    /** Keeps a panel's place and whether it is expanded for the next opening. */
    @Override
    public void save(Panel panel) {
        config.putExtra("gui.panel." + panel.key + ".x", panel.x);
        config.putExtra("gui.panel." + panel.key + ".y", panel.y);
        config.putExtra("gui.panel." + panel.key + ".open", panel.expanded ? 1 : 0);
    }

    /** The search panel is placed under the search field, so its frame is not needed. */
    @Override
    public void searchRect(float[] rect) {
    }

    // ---- lifecycle --------------------------------------------------------------------

    @Override
    public void added() {
        // Paired with SettingHistory.stop() in removed(), as in the compact menu.
        SettingHistory.start();
        Input.startTyping(this);
    }

    @Override
    public void removed() {
        pane.remember();
        session.clear();
        SettingHistory.stop();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** Places each panel where it was saved, or in rows along the top on a first opening. */
    private void layOut(float dw, float dh) {
        float w = Panel.width() + 8;
        int columns = Math.max(1, (int) ((dw - 10) / w));
        for (int i = 0; i < panels.size(); i++) {
            Panel panel = panels.get(i);
            String key = "gui.panel." + panel.key;
            panel.x = config.getExtra(key + ".x", 10 + i % columns * w);
            panel.y = config.getExtra(key + ".y", BAR + 10 + i / columns * 190.0);
            panel.expanded = config.getExtra(key + ".open", 1) > 0.5;
            panel.open.snap(panel.expanded ? 1 : 0);
            panel.clampTo(dw, dh);
        }
        pane.restoreLast(modules);
    }

    // ---- frame ------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        long now = System.nanoTime();
        // Springs step at most 0.1 s after a stall; the clock that drives fades may jump 0.5 s.
        float dt = (float) Math.min(0.1, (now - lastNanos) / 1e9);
        time += Math.min(0.5, (now - lastNanos) / 1e9);
        lastNanos = now;
        if (popupOnly && parent != null) {
            // The popup sits over the screen it was opened from, drawn without hover.
            parent.extractRenderState(graphics, -1, -1, a);
        }
        // The same scale as the compact menu: 0.65 is the normal size.
        scale = (float) (menuScale.getAsDouble() / 0.65) * UiScale.factor();
        float dw = width / scale, dh = height / scale;
        canvas.begin(graphics, scale, time, mouseX / scale, mouseY / scale, dw, dh);
        ui.begin(graphics);
        ui.glassRenderer().placeLayer(graphics);
        ui.transform(0, 0, scale, scale);
        if (!laidOut) {
            laidOut = true;
            layOut(dw, dh);
        }
        if (pendingSettings != null) {
            pane.show(pendingSettings);
            pendingSettings = null;
        }
        if (editingHud) {
            drawHudBar(dw);
        } else if (!popupOnly) {
            drawMenu(dw, dh, dt);
        }
        drawPopups();
        ui.resetTransform();
        if (popupOnly && !popupOpen()) onClose();
    }

    private void drawMenu(float dw, float dh, float dt) {
        canvas.rect(0, 0, dw, dh, minecraft.level == null ? 0x60000000 : 0x40000000);
        splash.expire();
        boolean interactive = !popupOpen() && picker == null;
        drawBar(dw);
        for (int i = 0; i < panels.size(); i++) {
            Panel panel = panels.get(i);
            panel.open.step(dt);
            panel.clampTo(dw, dh);
            panel.draw(canvas, this, panel.category.ordinal(), interactive);
        }
        if (!search.isEmpty()) {
            // Search results hang under the search field, above the category panels.
            searchPanel.x = dw / 2 - Panel.width() / 2;
            searchPanel.y = BAR + 2;
            searchPanel.open.step(dt);
            searchPanel.draw(canvas, this, panels.size(), interactive);
        }
        if (pane.isOpen()) {
            pane.draw();
            pane.drawDropdown();
        }
        if (picker != null) drawPicker(dw, dh);
        canvas.tooltip().draw(canvas, popupOpen() || picker != null);
    }

    /** The top bar: the name, the search field and the tool buttons, the bulb last. */
    private void drawBar(float dw) {
        canvas.text("Temple.nz", 12, 16, 12, 0xFFFFFFFF, Fonts.SEMIBOLD);
        // Search field, centred.
        float sw = 150, sx = dw / 2 - sw / 2;
        ui.glass(sx, 7, sw, 18, 9);
        canvas.icon(Icons.Icon.SEARCH, sx + 10, 16, 8, 0xB3FFFFFF);
        canvas.editLine(sx + 20, 16, sw - 28, search, "Search modules and settings", true, 1);
        canvas.hit(sx, 7, sw, 18, (b, mx, my) -> {
            // Right-click clears; a left click places the caret.
            if (b == 3) search.clear();
            else search.place(mx, my);
            return null;
        });
        float x = dw - 7 - 18;
        tool(x, Icons.Icon.LIGHTBULB, "Send a suggestion", "Tell the team what would make Temple better.",
                suggestion::open);
        tool(x -= 22, Icons.Icon.PALETTE, "Themes", "Pick the colours of the HUD, effects and menus.", themes::open);
        tool(x -= 22, Icons.Icon.SHARE, "Config library", "Browse configs others shared, or publish yours.",
                library::openLibrary);
        tool(x - 22, Icons.Icon.LAYOUT, "HUD editor", "Drag the HUD widgets to move them and scroll over one to "
                + "resize it.", this::editHud);
    }

    /** An 18-unit round tool button. */
    private void tool(float x, Icons.Icon icon, String title, String help, Runnable action) {
        boolean hot = canvas.hovered(x, 7, 18, 18);
        float e = canvas.hoverEase(icon, hot);
        ui.fill(x, 7, 18, 18, 9, Math.round(26 + 40 * e) << 24 | 0xFFFFFF);
        canvas.icon(icon, x + 9, 16, 10, icon == Icons.Icon.LIGHTBULB ? 0xFFFFD86A
                : Ui.lerpColor(0xCCFFFFFF, 0xFF000000 | Theme.rgb(Theme.primary()), e));
        if (hot) canvas.hover(icon, title, help);
        canvas.hit(x, 7, 18, 18, (b, mx, my) -> {
            action.run();
            return null;
        });
    }

    /** The editor's bar: what to do, Reset and Done. */
    private void drawHudBar(float dw) {
        float w = 300, x = dw / 2 - w / 2, y = 8;
        ui.glass(x, y, w, 22, 11);
        canvas.text("Drag a widget to move it, scroll over one to resize it.", x + 10, y + 11, 8, 0xE6FFFFFF,
                Fonts.MEDIUM);
        canvas.button(x + w - 96, y + 4.5f, 40, "Reset", () -> TempleNzClient.hud().resetLayout());
        canvas.button(x + w - 50, y + 4.5f, 40, "Done", () -> editingHud = false);
    }

    private void drawPopups() {
        if (intro.isOpen()) intro.draw();
        if (suggestion.isOpen()) suggestion.draw();
        if (themes.isOpen()) themes.draw();
        if (library.isOpen()) library.draw();
        // The confirmation goes over whatever asked for it.
        if (confirm.isOpen()) confirm.draw();
    }

    private boolean popupOpen() {
        return intro.isOpen() || suggestion.isOpen() || themes.isOpen() || library.isOpen() || confirm.isOpen();
    }

    /** The name picker: a filter field and a ticked list over the menu. */
    private void drawPicker(float dw, float dh) {
        EntitySelection picker = this.picker;
        List<EntityCatalog.Entry> matches = EntityPicker.results(picker, pickerTerm.text());
        canvas.scrim(1, 0x80);
        float w = 240, h = Math.min(300, dh - 40), x = (dw - w) / 2, y = (dh - h) / 2;
        canvas.goldPanel(x, y, w, h, 0.97f);
        canvas.hit(x, y, w, h, (b, mx, my) -> null);
        canvas.text(picker.name(), x + 12, y + 14, 10, 0xFFFFFFFF, Fonts.SEMIBOLD);
        canvas.text(picker.count() + " selected", x + 18 + canvas.tw(picker.name(), Fonts.SEMIBOLD, 10), y + 14,
                8, 0x99FFFFFF, Fonts.MEDIUM);
        canvas.button(x + w - 50, y + 7.5f, 40, "Done", () -> this.picker = null);
        canvas.button(x + w - 94, y + 7.5f, 40, "None", picker::clear);
        canvas.field(x + 10, y + 26, w - 20, 16, pickerTerm, "Type to filter", true, 1, null);
        float top = y + 48, bottom = y + h - 6, row = 14;
        pickerScroll = Math.max(0, Math.min(pickerScroll, matches.size() * row - (bottom - top)));
        canvas.clip(x, top, x + w, bottom);
        for (int i = 0; i < matches.size(); i++) {
            float ry = top + i * row - pickerScroll;
            if (ry + row < top || ry > bottom) continue;
            EntityCatalog.Entry entry = matches.get(i);
            if (canvas.hovered(x + 6, ry, w - 12, row)) ui.fill(x + 6, ry, w - 12, row, 6, 0x16FFFFFF);
            canvas.checkbox(x + 10, ry + row / 2, picker.has(entry.id()), i * 0.02);
            canvas.text(canvas.ellipsize(entry.name(), Fonts.MEDIUM, 8.5f, w - 90), x + 24, ry + row / 2, 8.5f,
                    0xE6FFFFFF, Fonts.MEDIUM);
            float cw = canvas.tw(entry.category(), Fonts.MEDIUM, 7);
            canvas.text(entry.category(), x + w - 12 - cw, ry + row / 2, 7, 0x80FFFFFF, Fonts.MEDIUM);
            canvas.hit(x + 6, ry, w - 12, row, (b, mx, my) -> {
                picker.toggle(entry.id());
                return null;
            });
        }
        canvas.unclip();
    }

    // ---- input ------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        int button = click.button();
        // A keybind waiting for input takes a bindable mouse button.
        if (session.listening() != null && KeyNames.bindable(button)) {
            session.listening().set(KeyNames.mouse(button));
            session.stopListening();
            return true;
        }
        session.stopListening();
        canvas.focus().hide();
        double mx = click.x() / scale, my = click.y() / scale;
        MenuCanvas.Hit hit = canvas.hitAt(mx, my);
        if (hit != null) {
            activeDrag = hit.handler().press(button, mx, my);
            if (activeDrag == null) UiSounds.tap();
            return true;
        }
        // In the editor, a click off the bar grabs the HUD widget under it, in GUI pixels.
        if (editingHud && TempleNzClient.hud() != null) {
            hudDragging = TempleNzClient.hud().press(click.x(), click.y());
        }
        session.edit(null);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (activeDrag != null) activeDrag.move(click.x() / scale, click.y() / scale);
        else if (hudDragging) TempleNzClient.hud().drag(click.x(), click.y());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (activeDrag != null) {
            activeDrag.release();
            activeDrag = null;
        }
        if (hudDragging) {
            TempleNzClient.hud().release();
            hudDragging = false;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (editingHud) {
            if (TempleNzClient.hud() != null) TempleNzClient.hud().scroll(mx, my, scrollY);
            return true;
        }
        if (library.isOpen()) {
            library.scroll((float) (-scrollY * 30));
            return true;
        }
        double x = mx / scale, y = my / scale;
        float by = (float) (-scrollY * 30);
        if (picker != null) {
            pickerScroll += by;
        } else if (pane.overScrollArea(x, y)) {
            pane.scrollBy(by);
        } else {
            // The panel under the pointer, topmost first.
            for (int i = panels.size() - 1; i >= 0; i--) {
                Panel panel = panels.get(i);
                if (x >= panel.x && x <= panel.x + Panel.width() && y >= panel.y) {
                    panel.scroll += by;
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        boolean ctrl = (key.modifiers() & 0xC0) != 0;
        boolean shift = (key.modifiers() & 3) != 0;
        swallowChar = false;
        // The topmost popup takes the key; the characters typed come through charTyped.
        if (confirm.isOpen()) {
            if (code == 41) confirm.close();
            return true;
        }
        if (intro.isOpen()) {
            intro.key(code);
            return true;
        }
        if (suggestion.isOpen()) {
            suggestion.key(code, ctrl, shift);
            return true;
        }
        if (themes.isOpen()) {
            themes.key(code);
            return true;
        }
        if (library.isOpen()) {
            library.key(code, ctrl, shift);
            return true;
        }
        if (editingHud) {
            if (code == 41) editingHud = false;
            return true;
        }
        // A keybind waiting for a key: Escape, Backspace or Delete unbind, anything else binds.
        if (session.listening() != null) {
            swallowChar = true;
            if (code == 41 || code == 42 || code == 76) session.listening().set(-1);
            else if (!(session.listeningModule() && TempleNzClient.isMenuKey(key))) session.listening().set(code);
            session.stopListening();
            return true;
        }
        if (session.editKey(code, ctrl, minecraft.keyboardHandler::getClipboard)) return true;
        if (picker != null) {
            if (code == 41 || code == 40 || code == 88) picker = null;
            else if (pickerTerm.key(code, ctrl) == TextInput.Result.CHANGED) pickerScroll = 0;
            return true;
        }
        if (code == 41 && pane.isOpen()) {
            pane.close();
            return true;
        }
        if (code == 41 || TempleNzClient.isMenuKey(key)) {
            onClose();
            return true;
        }
        if (!search.isEmpty() && search.key(code, ctrl) != TextInput.Result.IGNORED) return true;
        return navigate(code, shift) || super.keyPressed(key);
    }

    /** Keyboard focus: arrows move within a panel (or step a setting), Tab between panels,
     *  Enter presses. */
    private boolean navigate(int code, boolean shift) {
        var nav = canvas.focus();
        Object focused = nav.focused();
        switch (code) {
            case 79, 80 -> {
                // A focused number or mode in the settings window steps; otherwise the next panel.
                int dir = code == 79 ? 1 : -1;
                if (!pane.adjustFocused(dir, shift)) nav.stepGroup(dir);
            }
            case 81, 82 -> nav.stepInGroup(code == 81 ? 1 : -1);
            case 43 -> nav.stepGroup(shift ? -1 : 1);
            case 40, 88 -> {
                if (!nav.visible()) return false;
                if (pane.activateFocused()) break;
                if (focused instanceof Module module) {
                    if (shift || module.isAlwaysOn()) openSettings(module);
                    else toggle(module);
                } else if (focused instanceof ModuleManager.SettingMatch match) {
                    openSetting(match.module(), match.setting());
                }
            }
            default -> {
                return false;
            }
        }
        swallowChar = true;
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        if (!input.isAllowedChatCharacter() || session.listening() != null) return true;
        if (swallowChar) {
            swallowChar = false;
            return true;
        }
        String text = input.codepointAsString();
        if (suggestion.isOpen()) suggestion.typed(text);
        else if (library.isOpen()) library.typed(text);
        else if (popupOpen() || editingHud || session.editType(text)) return true;
        else if (picker != null) {
            if (pickerTerm.type(text)) pickerScroll = 0;
        } else if (search.type(text)) {
            canvas.focus().hide();
        }
        return true;
    }
}
