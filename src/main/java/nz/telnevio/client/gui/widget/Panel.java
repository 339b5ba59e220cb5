package nz.telnevio.client.gui.widget;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.input.KeyNames;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.Setting;

/**
 * A floating category panel: a glass card with a title and a module count,
 * plus the category's module rows.
 */
public final class Panel {

    /** What a panel needs from its menu, kept behind this port. */
    public interface PanelHost {
        ModuleManager modules();
        String searchTerm();
        Module settingsModule();
        Setting<?> spotlight();
        ToggleSplash splash();
        void toggle(Module module);
        void openSettings(Module module);
        void openSetting(Module module, Setting<?> setting);
        void raise(Panel panel);
        void save(Panel panel);
        void searchRect(float[] rect);
    }

    /**
     * Layout sizes in design units. scrollTo and draw both work out row tops from ROW, HIT_ROW and
     * the 13-unit header, so a change here has to keep both in step.
     */
    private static final float WIN_W = 116;
    private static final float HEADER = 20;
    private static final float ROW = 15;
    private static final float RADIUS = 9;
    private static final float TEXT = 9.5f;
    private static final float SMALL = 8f;

    /** Height of the header above the settings-search hits. */
    private static final float HEADER_H = 13f;
    /**
     * The gold used for the settings accent, at alpha 208 of 255.
     */
    private static final int FOCUS_RING = Theme.withAlpha(0xFFE9B949, 208);

    /** A setting-search hit row: the setting's own name over its module. */
    private static final float HIT_ROW = 21f;

    /**
     * Keeps openness within 0..1 whatever the spring reports, so the drawn height stays between
     * HEADER and HEADER plus the body.
     */
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /** {@code null} for the Search panel. */
    public final Category category;
    public final String key;
    public double x;
    public double y;
    public boolean expanded = true;

    /** The open/closed spring. */
    public final Spring open = new Spring(1, 320, 30);
    /**
     * Body scroll offset in design units. Each draw clamps it to 0..contentH - bodyH.
     */
    public float scroll;

    /** Name-search results, recomputed only when the module count or the search
     *  term has changed. */
    private List<Module> modules = List.of();
    private String modulesTerm;
    /**
     * -1 forces the first lookup. For a category panel the term is always "", so only a change in
     * the total module count refreshes the list.
     */
    private int modulesFor = -1;

    /** Settings-search hits, each shown with the module that owns them. */
    private List<ModuleManager.SettingMatch> settingHits = List.of();
    private String settingHitsTerm;
    /**
     * A negative time marks the list as expired. modules() sets it back to -1, so a new name
     * search also re-queries the settings.
     */
    private double settingHitsAt = -1;

    /** The "n/m" header count, re-formatted only when it changes. */
    private String count;
    private int countOn = -1;
    /**
     * -1 forces the first format, since a real count is never negative.
     */
    private int countAll = -1;

    /** One tap handler per row, kept so the per-frame surface rebuild does not
     *  allocate. The table is dropped when the host changes. */
    private final Map<Module, MenuCanvas.Handler> rowHandlers = new IdentityHashMap<>();
    /**
     * Each cached handler captures its host, so the table is valid only for this host.
     */
    private PanelHost rowHandlersFor;

    public Panel(Category category, String key) {
        this.category = category;
        this.key = key;
    }

    public String title() { return category == null ? "Search" : category.displayName(); }

    public static float width() { return WIN_W; }
    public static float headerHeight() { return HEADER; }
    public static float rowHeight() { return ROW; }

    /** Keeps the window on the designed screen so it can never be lost. */
    public void clampTo(float areaW, float areaH) {
        // The inner max keeps the bound at or above 0 on an area narrower than the window. For
        // example, with areaW 100 the bound is 0 and x is pinned at 0. Vertically only the header
        // has to fit.
        x = Math.max(0, Math.min(Math.max(0, areaW - WIN_W), x));
        y = Math.max(0, Math.min(Math.max(0, areaH - HEADER), y));
    }

    /** Name hits only — the settings half draws underneath, as its own block. */
    private List<Module> modules(PanelHost host) {
        ModuleManager model = host.modules();
        // A category panel ignores the search term, and "" keeps its cache key stable.
        String term = category == null ? host.searchTerm() : "";
        int size = model.all().size();
        // searchTerm() must not return null, because term.equals would throw. A null modulesTerm
        // on the first call makes the comparison fail, which forces the lookup.
        if (modulesFor != size || !term.equals(modulesTerm)) {
            modules = category == null ? model.search(term) : model.inCategory(category);
            modulesTerm = term;
            modulesFor = size;
            // Forces settingHits to re-query on its next call.
            settingHitsAt = -1;
        }
        return modules;
    }

    /** The settings that match the search — kept in their own list so they can be
     *  drawn beneath the name hits, under their own header. Recomputed when the
     *  search term changes or the cached list has expired. */
    private List<ModuleManager.SettingMatch> settingHits(PanelHost host, double now) {
        // Category panels have no settings block.
        if (category != null) return List.of();
        String term = host.searchTerm();
        // The age is measured in the same units as now. For example, fetched at 9.7 and checked at
        // 10.0, the age is 0.3, which is more than 0.25, so the list is re-queried.
        if (settingHitsAt < 0 || !term.equals(settingHitsTerm)
                || now - settingHitsAt > SETTING_HITS_TTL) {
            settingHits = host.modules().searchSettings(term);
            settingHitsTerm = term;
            settingHitsAt = now;
        }
        return settingHits;
    }

    /** How long the settings-search list is reused before being re-queried. */
    private static final double SETTING_HITS_TTL = 0.25;

    /** Which panel a navigation step belongs to: a category, or -1 for Search. */
    private int focusGroup() { return category == null ? -1 : category.ordinal(); }

    /** Scrolls the body until the keyboard-focused row is inside it. */
    private void scrollTo(Object target, List<Module> rows, List<ModuleManager.SettingMatch> hits,
                          float viewH) {
        float top;
        float h = ROW;
        int module = rows.indexOf(target);
        if (module >= 0) {
            // Module rows start 2 units below the body top, as in draw.
            top = 2 + module * ROW;
        } else {
            int hit = hits.indexOf(target);
            if (hit < 0) return;
            // This mirrors the layout in draw: the name rows plus a 3-unit gap (only when there
            // are rows), then the 13-unit header, then the hits. For example, with 4 rows, hit 1
            // sits at 60 + 3 + 13 + 21 = 97.
            top = (rows.isEmpty() ? 0 : rows.size() * ROW + 3) + HEADER_H + hit * HIT_ROW;
            h = HIT_ROW;
        }
        if (top < scroll) {
            // Leaves a 2-unit margin above the row. The clamp in draw then keeps scroll at 0 or
            // above.
            scroll = Math.max(0, top - 2);
        } else if (top + h > scroll + viewH) {
            scroll = top + h - viewH + 2;
        }
    }

    /**
     * Draws one panel.
     *
     * @param index   position in the strip — sets its tint.
     * @param interactive  whether the surface is accepting input.
     */
    public void draw(MenuCanvas c, PanelHost host, int index, boolean interactive) {
        Ui ui = c.ui();
        c.k();

        List<Module> rows = modules(host);
        List<ModuleManager.SettingMatch> hits = settingHits(host, c.time());
        float px = (float) x;
        float py = (float) y;
        // At least one row's height is kept for the "Empty" or "No matches" line. The 4 is bottom
        // padding.
        float contentH = Math.max(1, rows.size()) * ROW + 4;
        if (!hits.isEmpty()) {
            float settingsH = HEADER_H + hits.size() * HIT_ROW;
            // For example, 2 rows and 3 hits give 30 + 3 + 13 + 63 + 4 = 113.
            contentH = (rows.isEmpty() ? 0 : rows.size() * ROW + 3) + settingsH + 4;
        }
        /* The body never runs past the bottom of the menu, but keeps at least
           60 units on a short window. */
        float bodyH = Math.min(contentH, Math.max(60, c.designH() - py - HEADER - 10));
        float openness = clamp01(open.xf());
        // Only the body scales with the spring. The header is always drawn in full.
        float height = HEADER + bodyH * openness;
        // Each panel in the strip shifts the tint by 0.12, and each row shifts it by a further
        // 0.04.
        double tone = index * 0.12;

        ui.glass(px, py, WIN_W, height, RADIUS);
        /* The search panel's frame is handed to the host. */
        c.window(px, py, WIN_W, height);
        // The rect is given as left, top, right and bottom edges, not as a width and height.
        if (category == null) host.searchRect(new float[] { px, py, px + WIN_W, py + height });

        c.icon(Icons.of(category), px + 13, py + HEADER / 2f - 1, 10, Theme.withAlpha(Theme.color(tone), 230));
        c.text(title(), px + 22, py + HEADER / 2f + .5f, 10.5f, -1, Fonts.SEMIBOLD);

        int on = 0;
        // Always-on modules are not counted as on.
        for (Module m : rows) if (m.isEnabled() && !m.isAlwaysOn()) on++;
        // Search shows only a total of name hits plus setting hits. A category panel shows
        // enabled/total.
        int all = category == null ? rows.size() + hits.size() : rows.size();
        if (count == null || on != countOn || all != countAll) {
            countOn = on;
            countAll = all;
            count = category == null ? String.valueOf(all) : on + "/" + all;
        }
        c.text(count, px + WIN_W - 8 - c.tw(count, Fonts.MEDIUM, SMALL),
               py + HEADER / 2f + .5f, SMALL, 0x99FFFFFF, Fonts.MEDIUM);
        if (openness > 0.02) c.accentLine(px + 6, py + HEADER - 1.5f, WIN_W - 12, tone);

        if (interactive) {
            // Button 3 collapses or expands the panel and returns no drag. Any other button starts
            // a drag.
            c.hit(px, py, WIN_W, HEADER, (button, hx, hy) -> {
                if (button == 3) {
                    expanded = !expanded;
                    open.target = expanded ? 1 : 0;
                    host.save(this);
                    return null;
                }
                // Only category panels are raised.
                if (category != null) host.raise(this);
                // The grab offset keeps the panel from jumping so that its corner is under the
                // pointer.
                double dx = hx - x;
                double dy = hy - y;
                /* Dragging the header moves the panel; it is saved on release. */
                return new MenuCanvas.Drag() {
                    @Override public void move(double mx, double my) {
                        // While dragging, the panel may leave the screen until only 20 units stay
                        // in view. This is looser than clampTo.
                        x = Math.max(-(WIN_W - 20), Math.min(c.designW() - 20, mx - dx));
                        y = Math.max(0, Math.min(c.designH() - 20, my - dy));
                    }
                    @Override public void release() { host.save(Panel.this); }
                };
            });
        }
        // A closed panel draws only its header and registers no rows for focus or hits.
        if (openness < 0.02) return;

        float bodyY = py + HEADER;

        /* Keyboard focus can name a row that is not currently on screen. Bring it
           into view before the scroll is clamped below and the rows are drawn. */
        Object focused = interactive ? c.focus().reveal() : null;
        if (focused != null) scrollTo(focused, rows, hits, bodyH);
        // When the content is shorter than the body, the min goes negative and the max brings
        // scroll back to 0.
        scroll = Math.max(0, Math.min(scroll, contentH - bodyH));
        c.clip(px, bodyY, px + WIN_W, py + height);

        if (rows.isEmpty() && hits.isEmpty()) {
            c.text(category == null ? "No matches" : "Empty", px + 9, bodyY + 2 + ROW / 2f,
                   TEXT, 0x80FFFFFF, Fonts.MEDIUM);
        }
        for (int i = 0; i < rows.size(); i++) {
            float ry = bodyY + 2 + i * ROW - scroll;
            Module module = rows.get(i);
            // Rows join keyboard navigation before the off-screen skip, so focus can reach a
            // hidden row and scrollTo can bring it into view.
            if (interactive) c.focus().add(module, focusGroup());
            if (ry + ROW < bodyY || ry > py + height) continue;

            boolean enabled = module.isEnabled() && !module.isAlwaysOn();
            int accent = Theme.color(tone + i * 0.04);
            boolean showToggle = false;

            /* The hover splash sits under the row text. */
            if (!showToggle) host.splash().draw(c, module, enabled, accent, px + 3, ry + 0.5f, WIN_W - 6, ROW - 1);

            /* Keyboard focus wears the shared focus ring. */
            if (c.focus().isFocused(module)) {
                ui.ring(px + 3, ry + 0.5f, WIN_W - 6, ROW - 1, 7, 1f, FOCUS_RING);
            }
            /* The open settings page wears a weak ring. */
            if (host.settingsModule() == module) {
                ui.ring(px + 3, ry + 0.5f, WIN_W - 6, ROW - 1, 7, 0.75f, 0x55FFFFFF);
            }

            /* The whole row is the control; the cue appears only under the
               pointer, so a rest state reads as text rather than as widgets. */
            if (interactive && c.hovered(px + 3, ry, WIN_W - 6, ROW)) {
                ui.fill(px + 3, ry + 0.5f, WIN_W - 6, ROW - 1, 7, 0x16FFFFFF);
                /* The hover notice carries the description and what a click does. */
                c.hover(module, module.name(),
                        module.description() + (module instanceof HudModule
                                ? "  Right-click to edit the HUD layout."
                                : module.isAlwaysOn() ? ""
                                        : "  Left-click toggles, right-click opens settings."));
            }

            float right = px + WIN_W - 8;
            if (showToggle) {
                c.toggleSwitch(module, right - 18, ry + ROW / 2f, enabled);
                right -= 22;
            }
            /* The key hint sits at the right edge, and the name is shortened to fit beside it. */
            if (module.keybind().isBound()) {
                // This local hides the panel's key field.
                String key = KeyNames.name(module.keybind().get());
                float w = c.tw(key, Fonts.MEDIUM, 7.5f);
                c.text(key, right - w, ry + ROW / 2f, 7.5f, 0x80FFFFFF, Fonts.MEDIUM);
                right -= w + 4;
            }
            // The name starts at px + 9, so it gets everything from there up to the key hint, less
            // 1 unit.
            String fitted = c.ellipsize(module.name(), Fonts.MEDIUM, TEXT, right - px - 10);
            c.text(fitted, px + 9, ry + ROW / 2f, TEXT,
                   enabled || module.isAlwaysOn() ? -1 : 0xB8FFFFFF,
                   Fonts.MEDIUM);
            // The cached handler means the per-frame rebuild registers the same object for the
            // row.
            if (interactive) c.hit(px + 3, ry, WIN_W - 6, ROW, rowHandler(host, module));
        }
        /* The settings half of the search, drawn as a second block under a header
           of its own beneath the name hits: each entry is the setting's name over
           its module, and a click opens that setting. */
        if (!hits.isEmpty()) {
            // The same offset as in scrollTo and contentH: name rows plus a 3-unit gap, only when
            // there are rows.
            float hy = bodyY + (rows.isEmpty() ? 0 : rows.size() * ROW + 3) - scroll;
            drawSettingHits(c, host, hits, px, hy, bodyY, py + height, interactive);
        }
        c.unclip();
    }

    /** The toggle-or-open-settings handler for one row, allocated once per row
     *  rather than once per frame. */
    private MenuCanvas.Handler rowHandler(PanelHost host, Module module) {
        // Handlers capture the host, so a new host invalidates every cached entry.
        if (host != rowHandlersFor) {
            rowHandlers.clear();
            rowHandlersFor = host;
        }
        MenuCanvas.Handler handler = rowHandlers.get(module);
        if (handler == null) {
            handler = (button, hx, hy) -> {
                // Button 1 toggles a module, or opens its settings if it is always on. Button 3
                // always opens settings.
                if (button == 1 && !module.isAlwaysOn()) host.toggle(module);
                else if (button == 1 || button == 3) {
                    host.openSettings(module);
                }
                return null;
            };
            rowHandlers.put(module, handler);
        }
        return handler;
    }

    /** The "Settings" block beneath the name hits: a small header, then one row
     *  per matching setting. Rows outside the body are skipped. */
    private void drawSettingHits(MenuCanvas c, PanelHost host,
                                 List<ModuleManager.SettingMatch> hits, float px, float hdrY,
                                 float bodyY, float bottom, boolean interactive) {
        Ui ui = c.ui();
        float k = c.k();
        // Alpha bytes are OR'ed onto this below, which relies on its top byte being clear.
        int accent = Theme.rgb(0xFFE9B949);

        // The header is drawn only when part of it lies inside the body.
        if (hdrY + HEADER_H >= bodyY && hdrY <= bottom) {
            String label = "SETTINGS";
            float lw = c.tw(label, Fonts.SEMIBOLD, 6.5f);
            c.text(label, px + 9, hdrY + HEADER_H / 2f + 1, 6.5f, 0xD0000000 | accent, Fonts.SEMIBOLD);
            float lx = px + 9 + lw + 5;
            c.rect(lx, hdrY + HEADER_H / 2f + 1, px + WIN_W - 9 - lx, 1f / k, 0x40000000 | accent);
        }

        for (int i = 0; i < hits.size(); i++) {
            float ry = hdrY + HEADER_H + i * HIT_ROW;
            ModuleManager.SettingMatch match = hits.get(i);
            // Hits join keyboard navigation before the off-screen skip, as module rows do.
            if (interactive) c.focus().add(match, focusGroup());
            if (ry + HIT_ROW < bodyY || ry > bottom) continue;
            if (c.focus().isFocused(match)) ui.ring(px + 3, ry + 0.5f, WIN_W - 6, HIT_ROW - 1, 7, 1f, FOCUS_RING);

            Module module = match.module();
            Setting<?> setting = match.setting();
            /* The row that owns the current spotlight is marked by a stronger wash
               than hovering brings. */
            boolean here = host.settingsModule() == module && host.spotlight() == setting;
            boolean hover = interactive && c.hovered(px + 3, ry, WIN_W - 6, HIT_ROW);
            if (here || hover) {
                // The marked row takes alpha 0x24, stronger than hover's 0x18.
                ui.fill(px + 3, ry + 0.5f, WIN_W - 6, HIT_ROW - 1, 7, (here ? 0x24 : 0x18) << 24 | accent);
            }
            if (here) ui.ring(px + 3, ry + 0.5f, WIN_W - 6, HIT_ROW - 1, 7, 0.75f, 0x80000000 | accent);
            if (hover) {
                /* name · module */
                String desc = setting.description().isEmpty() ? ""
                        : setting.description() + "  ";
                c.hover(setting, setting.name() + "  \u00b7  " + module.name(),
                        desc + "Click to open it in " + module.name() + ".");
            }

            c.icon(Icons.Icon.SLIDERS, px + 13, ry + HIT_ROW / 2f, 8, 0xE6000000 | accent);
            float tx = px + 20;
            float tw = WIN_W - 28;
            c.text(c.ellipsize(setting.name(), Fonts.MEDIUM, 9.5f, tw),
                   tx, ry + HIT_ROW / 2f - 3.5f, 9.5f, 0xFFF3D38A, Fonts.MEDIUM);
            c.text(c.ellipsize(module.name(), Fonts.MEDIUM, 7f, tw),
                   tx, ry + HIT_ROW / 2f + 5.3f, 7f, 0x8CFFFFFF, Fonts.MEDIUM);

            if (interactive) {
                c.hit(px + 3, ry, WIN_W - 6, HIT_ROW, (button, mx, my) -> {
                    if (button == 1 || button == 3) {
                        host.openSetting(module, setting);
                    }
                    return null;
                });
            }
        }
    }
}
