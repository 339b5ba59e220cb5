package nz.telnevio.client.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.module.LazyPayloadModule;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.Setting;

/**
 * The settings panel: the floating window for a chosen module. It owns its open/closed state,
 * drag position, scrolling, spotlight, laid-out rows and focus for that window, and paints the
 * window title-bar, rows, and its dropdown overlay. The transient editing state it shares
 * (keybind capture, text edits, open dropdown) lives in the {@link SettingsSession} passed in.
 */
public final class SettingsPane {
    /**
     * Panel width in design units. It bounds the open and drag clamps, the scroll hit area and
     * every row's inset, so all of them move together.
     */
    private static final float WIDTH = 240.0f;
    private static final float SROW = 15.0f;
    private static final float HEADER_H = 13.0f;
    private static final float PICKER_H = 62.0f;
    private static final float RADIUS = 9.0f;
    private static final float TEXT = 9.5f;
    private static final float SMALL = 8.0f;

    /** Focus group for the panel's rows. */
    private static final int FOCUS_GROUP = 1000;
    private static final int FOCUS_RING = Theme.withAlpha(0xFFE9B949, 0xD0);

    /** Last panel layout, restored when the menu is reopened. */
    private static Module lastModule;
    private static float lastScroll;

    /** What this pane calls back into on its owning screen. */
    public interface Host extends SettingHost {
        void toggleModule(Module module);

        /** Called after the pane is closed from its close button. */
        void closed();
    }

    private final MenuCanvas c;
    private final ConfigManager config;
    private final SettingsSession session;
    private final Host host;

    /** One drawn settings row, or a section header when special starts with "header:". */
    private record Row(Setting<?> setting, String special, float y, float h) {}

    private final SettingRow settingRow = new SettingRow();

    private Module module;
    private double x;
    private double y;
    private float scroll;
    private Setting<?> spotlight;
    private double spotlightAt;
    private boolean scrollToSpotlight;

    private float[] rect;
    private MenuCanvas.Handler focusedPress;
    private float focusedPressX;

    /**
     * Cached layout, rebuilt only when the module or layoutKey() changes.
     */
    private List<Row> rows = List.of();
    private float contentH;
    private Module layoutModule;
    private int layoutKey;

    public SettingsPane(MenuCanvas c, ConfigManager config, SettingsSession session, Host host) {
        this.c = c;
        this.config = config;
        this.session = session;
        this.host = host;
        settingRow.host = host;
        settingRow.session = session;
    }

    public static float width() {
        return WIDTH;
    }

    public boolean isOpen() {
        return module != null;
    }

    public Module module() {
        return module;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    /** The panel's last-rendered rect, {x1, y1, x2, y2}, or null until drawn: for layout dodging. */
    public float[] rect() {
        return rect;
    }

    /** True when the cursor is over the panel body and a wheel-scroll there scrolls the rows. */
    public boolean overScrollArea(double mx, double my) {
        return module != null && mx >= x && mx <= x + WIDTH && my >= y
                && (rect == null || my <= rect[3]);
    }

    public void scrollBy(float delta) {
        // Left unclamped here; the next draw() clamps it to [0, contentH - viewH].
        scroll += delta;
    }

    /** Flip this module's panel open, or close it when it was already showing. */
    public void toggle(Module module) {
        if (this.module == module) {
            close();
            return;
        }
        // Loaded before anything reads the module's settings for layout or shownSetting().
        if (module instanceof LazyPayloadModule lazy) {
            lazy.load();
        }
        this.module = module;
        scroll = 0;
        spotlight = null;
        rect = null;
        focusedPress = null;
        // Capture, dropdown and picker state belong to the previous module's rows, so they are
        // dropped on switch.
        session.stopListening();
        session.dropdown(null);
        session.colorOpen(null);
        // Open centred, or where it was last left.
        x = config.getExtra("gui.settings.x", (c.designW() - WIDTH) / 2.0f);
        y = config.getExtra("gui.settings.y", 40.0);
        // Keeps the full width on screen and at least 60 units of height above the bottom; with
        // designW 480, x ends up in [0, 240].
        x = Math.max(0, Math.min(c.designW() - WIDTH, x));
        y = Math.max(0, Math.min(c.designH() - 60.0f, y));
    }

    /** Open {@code module}'s panel, or leave it open; unlike {@link #toggle} never closes. */
    public void show(Module module) {
        if (this.module != module) {
            toggle(module);
        }
    }

    /** Close the panel, cancelling any edit, capture or open dropdown it had. */
    public void close() {
        session.clear();
        module = null;
        focusedPress = null;
    }

    /** Open {@code module}'s panel with {@code setting} scrolled to and briefly spotlit. */
    public void jumpTo(Module module, Setting<?> setting) {
        show(module);
        spotlight = shownSetting(module, setting);
        spotlightAt = c.time();
        scrollToSpotlight = true;
    }

    /**
     * The instance the panel will actually render for {@code setting}. The spotlight and scroll
     * match by identity, so for a lazily loaded module whose settings do not contain the given
     * instance, the setting of the same name is looked up instead.
     */
    public static Setting<?> shownSetting(Module module, Setting<?> setting) {
        if (module instanceof LazyPayloadModule
                && !module.allSettings().contains(setting)) {
            Setting<?> found = module.setting(setting.name());
            return found != null ? found : setting;
        }
        return setting;
    }

    /** The setting the panel is currently spotlighting (the settings-search jump target). */
    public Setting<?> spotlight() {
        return spotlight;
    }

    /** Remember the panel layout for the next open. */
    public void remember() {
        lastModule = module;
        lastScroll = scroll;
    }

    /**
     * Reopen whatever module was settings-open when the layout was last remembered. No-op while a
     * module is already open or when that module no longer exists. {@link #toggle} resets the
     * layout, so the stored scroll is applied after.
     */
    public void restoreLast(ModuleManager manager) {
        // The identity check stops a module that was removed from being reopened.
        if (module == null && lastModule != null && manager.all().contains(lastModule)) {
            toggle(lastModule);
            scroll = lastScroll;
        }
    }

    /**
     * Hashes only what changes the row list: always-on, the disable-on-release row, the expanded
     * picker and each group's visible settings. The 7 marks group boundaries. Equal keys reuse the
     * cached rows.
     */
    private int layoutKey() {
        int h = module.isAlwaysOn() ? 1 : 2;
        h = h * 31 + (module.disableOnKeyRelease().isVisible() ? 1 : 0);
        h = h * 31 + 0;
        h = h * 31 + System.identityHashCode(session.colorOpen());
        for (var group : module.groups()) {
            h = h * 31 + 7;
            for (Setting<?> setting : group) {
                if (setting.isVisible()) {
                    h = h * 31 + System.identityHashCode(setting);
                }
            }
        }
        return h;
    }

    private List<Row> rows() {
        int key = layoutKey();
        if (module == layoutModule && key == layoutKey) {
            return rows;
        }
        List<Row> rows = new ArrayList<>();
        // 3 units of top padding.
        float y = 3;
        if (!module.isAlwaysOn()) {
            rows.add(new Row(null, "header:Controls", y, HEADER_H));
            y += HEADER_H;
            rows.add(new Row(null, "active", y, SROW));
            y += SROW;
            rows.add(new Row(module.keybind(), null, y, SROW));
            y += SROW;
            if (module.disableOnKeyRelease().isVisible()) {
                rows.add(new Row(module.disableOnKeyRelease(), null, y, SROW));
                y += SROW;
            }
            rows.add(new Row(module.visible(), null, y, SROW));
            y += SROW;
        }
        // A header is emitted only when the title differs from the previous shown group's, so
        // adjacent groups with the same title share one header.
        String last = null;
        List<List<Setting<?>>> groups = module.groups();
        for (int g = 0; g < groups.size(); g++) {
            List<Setting<?>> visible = groups.get(g).stream().filter(Setting::isVisible).toList();
            if (visible.isEmpty()) {
                continue;
            }
            String title = module.groupTitle(g);
            if (!title.equals(last)) {
                // 5-unit gap before every header except the first row. With controls shown and the
                // disable row hidden, the controls end at 61, so the first group header spans
                // 66–79.
                y += rows.isEmpty() ? 0 : 5;
                rows.add(new Row(null, "header:" + title, y, HEADER_H));
                y += HEADER_H;
                last = title;
            }
            for (Setting<?> setting : visible) {
                // An expanded colour row is 15 + 62 = 77 units tall.
                float h = SROW + (setting == session.colorOpen() ? PICKER_H : 0);
                rows.add(new Row(setting, null, y, h));
                y += h;
            }
        }
        // 4 units of bottom padding.
        contentH = y + 4;
        this.rows = rows;
        layoutModule = module;
        layoutKey = key;
        return rows;
    }

    /** Paint the panel window (title-bar, rows, spotlight). Call only while open. */
    public void draw() {
        Module module = this.module;
        Ui ui = c.ui();
        List<String> descLines =
                module.description().isEmpty() ? List.of() : c.wrap(module.description(), WIDTH - 20, 8.5f);
        // 26 units of title, 10.5 per description line, plus 5 when there is any; two lines give
        // 52.
        float titleH = 26 + descLines.size() * 10.5f + (descLines.isEmpty() ? 0 : 5);
        List<Row> rows = rows();
        // Never taller than the content, so contentH - viewH stays non-negative for the scroll
        // clamp. Otherwise capped at 80% of the screen minus the title, but at least 60.
        float viewH = Math.min(contentH, Math.max(60, c.designH() * 0.80f - titleH));
        float wx = (float) x;
        float wy = (float) y;
        float wh = titleH + viewH;
        rect = new float[] {wx, wy, wx + WIDTH, wy + wh};
        c.window(wx, wy, WIDTH, wh);
        ui.glass(wx, wy, WIDTH, wh, 11.0f);
        c.text(module.name(), wx + 10, wy + 13, 12, 0xFFFFFFFF, Fonts.SEMIBOLD);
        String category = module.category().displayName();
        c.text(category,
                wx + 16 + c.tw(module.name(), Fonts.SEMIBOLD, 12),
                wy + 13.5f,
                8,
                0x80FFFFFF,
                Fonts.MEDIUM);
        c.hit(wx, wy, WIDTH, 24, (button, mx, my) -> {
            // The grab offset is taken at press, so the window keeps its position relative to the
            // cursor instead of snapping its corner to it.
            double offsetX = mx - x;
            double offsetY = my - y;
            return new MenuCanvas.Drag() {
                @Override
                public void move(double px, double py) {
                    // Up to all but 20 units may slide off either side, but the 24-unit title bar
                    // always stays vertically reachable.
                    x = Math.max(-WIDTH + 20, Math.min(c.designW() - 20.0f, px - offsetX));
                    y = Math.max(0, Math.min(c.designH() - 24.0f, py - offsetY));
                }

                @Override
                public void release() {
                    // Persisted once on release, not on every move.
                    config.putExtra("gui.settings.x", x);
                    config.putExtra("gui.settings.y", y);
                }
            };
        });
        boolean hot = c.hovered(wx + WIDTH - 20, wy + 5, 14, 16);
        c.closeGlyph("close-settings", wx + WIDTH - 13, wy + 13, hot);
        c.hit(wx + WIDTH - 20, wy + 5, 14, 16, (button, mx, my) -> {
            close();
            host.closed();
            return null;
        });
        for (int i = 0; i < descLines.size(); i++) {
            c.text(descLines.get(i), wx + 10, wy + 27 + i * 10.5f, 8.5f, 0xA8FFFFFF, Fonts.MEDIUM);
        }
        c.accentLine(wx + 8, wy + titleH - 2, WIDTH - 16, 0);

        float bodyY = wy + titleH;
        if (scrollToSpotlight) {
            scrollToSpotlight = false;
            // Centres the spotlit row once; the clamp below keeps the result in range.
            for (Row row : rows) {
                if (row.setting() == spotlight) {
                    scroll = row.y() + row.h() / 2 - viewH / 2;
                }
            }
        }
        // Tab can land on a row scrolled out of view, so carry focus into the list.
        Object revealed = c.focus().reveal();
        if (revealed != null) {
            for (Row row : rows) {
                if (revealed.equals(focusId(row))) {
                    if (row.y() < scroll) {
                        // The 13-unit margin leaves room for a section header above the revealed
                        // row.
                        scroll = Math.max(0, row.y() - 13);
                    } else if (row.y() + row.h() > scroll + viewH) {
                        scroll = row.y() + row.h() - viewH + 4;
                    }
                }
            }
        }
        scroll = Math.max(0, Math.min(scroll, contentH - viewH));
        c.clip(wx, bodyY, wx + WIDTH, bodyY + viewH);
        // Cleared every frame. If no row sets the anchor again while drawing, the open dropdown is
        // closed after the loop.
        session.dropdownAnchor(null);
        // Only the focused row drawn this frame sets it again, so a focused row scrolled out of
        // view leaves Enter inert.
        focusedPress = null;
        for (Row row : rows) {
            float rowY = bodyY + row.y() - scroll;
            Object focusKey = focusId(row);
            if (focusKey != null) {
                // Registered before culling, so off-screen rows stay in the Tab order.
                c.focus().add(focusKey, FOCUS_GROUP);
            }
            if (rowY + row.h() < bodyY || rowY > bodyY + viewH) {
                continue;
            }
            if (row.special() != null && row.special().startsWith("header:")) {
                sectionHeader(row.special().substring(7), wx, rowY);
                continue;
            }
            if (spotlight != null && row.setting() == spotlight) {
                // The spotlight is full strength for 0.9 s, then fades linearly over 1.4 s. At 1.6
                // s t = 0.5, giving fill alpha 23, and it is gone after 2.3 s.
                float t = (float) Math.max(0, 1 - Math.max(0, c.time() - spotlightAt - 0.9) / 1.4);
                if (t > 0) {
                    int rgb = Theme.rgb(0xFFE9B949);
                    ui.fill(wx + 4, rowY, WIDTH - 8, SROW, SROW / 2,
                            (Math.round(46 * t) << 24) | rgb);
                    ui.ring(wx + 4, rowY, WIDTH - 8, SROW, SROW / 2, 0.75f,
                            (Math.round(153 * t) << 24) | rgb);
                }
            }
            drawRow(row, wx, rowY);
        }
        c.unclip();
        if (session.dropdown() != null && session.dropdownAnchor() == null) {
            session.dropdown(null);
        }
    }

    /** The focus id for {@code row}: its setting, or its panel-button id. Null for headers. */
    private static Object focusId(Row row) {
        if (row.setting() != null) {
            return row.setting();
        }
        String s = row.special();
        // Headers return null, so they never take focus.
        return s != null && !s.startsWith("header:") ? s : null;
    }

    /** Press the focused panel row (Enter) via its wired handler, as a click does. */
    public boolean activateFocused() {
        // Enter is not routed to a focused number setting.
        if (module == null || focusedPress == null
                || c.focus().focused() instanceof NumberSetting) {
            return false;
        }
        focusedPress.press(1, focusedPressX, 0);
        return true;
    }

    /** Step the focused setting (arrow keys) via the same logic its +/- buttons share. */
    public boolean adjustFocused(int delta, boolean fine) {
        return module != null && SettingWidgets.adjust(c.focus().focused(), delta, fine);
    }

    /** True while a settings row has keyboard focus (the hint bar shows its keys). */
    public boolean hasFocus() {
        return module != null && c.focus().visible() && focusedPress != null;
    }

    private void sectionHeader(String title, float wx, float rowY) {
        String one = title.toUpperCase(Locale.ROOT);
        float size = 6.5f;
        float ty = rowY + HEADER_H / 2 + 1;
        c.text(one, wx + 10, ty, size, Theme.withAlpha(0xFFE9B949, 0xD0), Fonts.SEMIBOLD);
        float rule = wx + 10 + c.tw(one, Fonts.SEMIBOLD, size) + 5;
        if (rule < wx + WIDTH - 12) {
            c.rect(rule, ty, wx + WIDTH - 10 - rule, 1.0f / c.k(), 0x1FFFFFFF);
        }
    }

    private void drawRow(Row row, float wx, float ry) {
        Ui ui = c.ui();
        Setting<?> setting = row.setting();
        Module module = this.module;
        float cy = ry + SROW / 2;
        float rx = wx + WIDTH - 10;
        float px = wx + 10;
        String label = "preview".equals(row.special())
                ? "Preview"
                : row.special() != null ? "Active" : setting == module.keybind() ? "Keybind" : setting.name();
        Object focusKey = focusId(row);
        boolean focused = c.focus().isFocused(focusKey);
        if (focused) {
            // Inset inside the 4px hit band.
            ui.ring(wx + 4, ry, WIDTH - 8, SROW, SROW / 2, 1, FOCUS_RING);
        }
        boolean hot = c.hovered(wx + 4, ry, WIDTH - 8, SROW);
        if (hot) {
            ui.fill(wx + 4, ry, WIDTH - 8, SROW, SROW / 2, 0x10FFFFFF);
            if (setting != null) {
                c.hover(setting, setting.name(), setting.description() + "  Right-click resets it.");
            }
        }
        c.text(c.ellipsize(label, Fonts.MEDIUM, TEXT, 105.6f), px, cy, TEXT, 0xE6FFFFFF, Fonts.MEDIUM);

        if ("preview".equals(row.special())) {
            // Ghost button: accent-tinted while the module is on, dimmed while off, with a
            // label that says what to do.
            boolean enabled = module.isEnabled();
            String what = enabled ? "Play" : "Turn on to play";
            float bw = c.tw(what, Fonts.SEMIBOLD, 8) + 14;
            boolean pillHot = c.hovered(rx - bw, cy - 5.5f, bw, 11);
            // Eased hover brightness.
            float pillGlow = c.hoverEase("preview-pill", pillHot && enabled);
            float alphaF = enabled ? 0.35f + 0.25f * pillGlow : 0.12f;
            ui.fill(rx - bw, cy - 5.5f, bw, 11, 5.5f, (Math.round(alphaF * 255) << 24) | Theme.rgb(0xFFE9B949));
            c.text(what, rx - bw + 7, cy, 8, enabled ? 0xFFFFFFFF : 0x99FFFFFF, Fonts.SEMIBOLD);
            if (enabled) {
                c.icon(Icons.Icon.PLAY, rx - bw - 7, cy, 7.5f, 0xCCFFFFFF);
            }
            if (hot) {
                c.hover("preview-row", "Preview", "Plays the effect a few blocks in front of you. "
                        + "Close the menu to see it clearly.");
            }
            MenuCanvas.Handler handler = (button, mx, my) -> {
                Minecraft.getInstance();
                return null;
            };
            c.hit(wx + 4, ry, WIDTH - 8, SROW, handler);
            if (focused) {
                focusedPress = handler;
                focusedPressX = rx - 1;
            }
            return;
        }

        // Only the "active" row reaches here.
        if (row.special() != null) {
            c.checkbox(rx - 8.5f, cy, module.isEnabled(), 0);
            MenuCanvas.Handler handler = (button, mx, my) -> {
                host.toggleModule(module);
                return null;
            };
            c.hit(wx + 4, ry, WIDTH - 8, SROW, handler);
            if (focused) {
                focusedPress = handler;
                focusedPressX = rx - 1;
            }
            return;
        }

        // One SettingRow is reused for every row, so each field is reassigned here. primary is
        // reset so a control that wires none leaves Enter inert.
        settingRow.look = Look.GLASS;
        settingRow.label = label;
        settingRow.moduleKey = setting == module.keybind();
        settingRow.hovered = hot;
        settingRow.windowX = wx;
        settingRow.windowW = WIDTH;
        settingRow.left = px;
        settingRow.right = rx;
        settingRow.hitLeft = wx + 4;
        settingRow.hitRight = wx + WIDTH - 4;
        settingRow.y = ry;
        settingRow.h = SROW;
        settingRow.primary = null;
        SettingWidgets.draw(settingRow, setting);
        if (focused) {
            focusedPress = settingRow.primary;
            // Enter fires the control a click would.
            focusedPressX = rx - 1;
        }
    }

    /** Paint the open dropdown (and its click-away backdrop). Call last, after every pane. */
    public void drawDropdown() {
        float[] anchor = session.dropdownAnchor();
        if (anchor == null) {
            return;
        }
        ModeSetting mode = session.dropdown();
        List<String> options = mode.options();
        float itemH = 12;
        // Three options give 3 × 12 + 4 = 40 units.
        float popH = options.size() * itemH + 4;
        float popX = anchor[0];
        float popY = anchor[1] + anchor[3] + 1;
        // Flips above the anchor when it would reach within 4 units of the bottom edge.
        if (popY + popH > c.designH() - 4) {
            popY = anchor[1] - popH - 1;
        }
        // Covers the whole canvas, so a click away from the options closes the dropdown.
        c.hit(-10000, -10000, 20000, 20000, (button, mx, my) -> {
            session.dropdown(null);
            return null;
        });
        c.goldPanel(popX, popY, anchor[2], popH, 0.96f);
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            float oy = popY + 2 + i * itemH;
            boolean current = mode.is(option);
            if (current) {
                // Per-item accent colour at a fixed alpha.
                c.rect(popX + 2, oy, anchor[2] - 4, itemH,
                        Theme.withAlpha(Theme.color(i * 0.05), 64));
            }
            if (c.hovered(popX + 2, oy, anchor[2] - 4, itemH)) {
                c.rect(popX + 2, oy, anchor[2] - 4, itemH, 0x1CFFFFFF);
            }
            c.text(option, popX + 6, oy + itemH / 2, 8.5f,
                    current ? 0xFFFFFFFF : 0xC8FFFFFF, Fonts.MEDIUM);
            c.hit(popX + 2, oy, anchor[2] - 4, itemH, (button, mx, my) -> {
                mode.set(option);
                session.dropdown(null);
                return null;
            });
        }
    }
}
