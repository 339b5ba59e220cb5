/*
 * Draws a full-screen world map that can be panned and zoomed, showing explored tiles, the stored
 * path, players and waypoints, with overlay panels and controls. Each frame extractRenderState
 * redraws everything and rebuilds the buttons list, which pairs hit rectangles with actions.
 * mouseClicked then searches that list, so only controls drawn in the last frame respond. The view
 * is held in centerX, centerZ and scale. While follow is set, each frame recentres the view on the
 * player, and dragging or centring on a point clears it. Rename state is held in renaming and
 * renameText and is edited through keyPressed and charTyped.
 */
package nz.telnevio.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Input;
import nz.telnevio.client.map.MapRenderer;
import nz.telnevio.client.map.MapStore;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.modules.render.WaypointsModule;
import nz.telnevio.client.modules.render.WorldMap;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Sprites;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.ServerKey;
import nz.telnevio.client.util.Waypoints;

public final class MapScreen extends Screen {

    /**
     * scale is screen pixels per block, and mouseScrolled clamps it to these bounds: at the low
     * end one pixel covers 64 blocks, at the high end one block spans 512 pixels.
     */
    private static final float MIN_SCALE = 1.0f / 64f, MAX_SCALE = 512f;
    /**
     * Static, so the zoom carries over between openings of the map: onClose writes it and the
     * constructor reads it.
     */
    private static float savedScale = 1f;

    private final Screen parent;

    /**
     * World X and Z shown at the screen centre. While follow is true they are overwritten every
     * frame.
     */
    private double centerX, centerZ;
    private float scale;
    private boolean follow = true;
    private boolean showList, showTrail = true;

    /**
     * dragging is set by a press on empty map. moved becomes true once the pointer travels more
     * than 2 px, so a tiny jitter still counts as a click and clears the selection on release.
     */
    private boolean dragging, moved;
    private double dragX, dragY;
    /**
     * Centre at the moment the drag began. Pan offsets are applied to this fixed origin rather
     * than added up event by event.
     */
    private double dragCX, dragCZ;

    /**
     * Pointer position from the last render. The hover checks in button, list, smallButton and
     * drawMenu read it.
     */
    private double mouseX, mouseY;
    private float uiScale = 1f;

    /** A right-click context menu, if open. */
    private Menu menu;
    /** The waypoint whose details are shown. */
    private Waypoints.Waypoint selected;
    /** Rename state: the waypoint being renamed and the text so far. */
    private Waypoints.Waypoint renaming;
    /**
     * Only read while renaming is non-null; each way of starting a rename sets it to the current
     * name.
     */
    private StringBuilder renameText;

    /**
     * Rebuilt every frame in draw order. mouseClicked walks it from the end, so controls drawn
     * later (list rows, detail buttons, menu rows) win over those beneath them.
     */
    private final List<Button> buttons = new ArrayList<>();

    public MapScreen(Screen parent) {
        super(Component.literal("Map"));
        this.parent = parent;
        // Restores the zoom saved by the last onClose.
        this.scale = savedScale;
    }

    @Override
    protected void init() {
        // init also runs when the screen is resized, so a following view snaps back to the player
        // then.
        if (minecraft.player != null && follow) {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
        }
    }

    @Override
    public void added() {
        Input.startTyping(this);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }

    @Override
    public void onClose() {
        // Saves the zoom before handing control back to the screen that opened the map.
        savedScale = scale;
        minecraft.gui.setScreen(parent);
    }

    private MapRenderer.View view() {
        // The view is centred on the middle of the screen and uses the current centre and zoom.
        return new MapRenderer.View(width / 2f, height / 2f, centerX, centerZ, scale, 0f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int pointerX, int pointerY, float partialTick) {
        var ui = TempleNzClient.ui();
        if (ui == null || minecraft.player == null) return;

        mouseX = pointerX;
        mouseY = pointerY;
        uiScale = UiScale.factor();
        // Cleared before anything is drawn, so only controls drawn in this frame can be clicked.
        buttons.clear();

        if (follow) {
            // Uses the position interpolated by partialTick, so the centre moves smoothly between
            // ticks rather than in tick steps.
            var pos = minecraft.player.getPosition(partialTick);
            centerX = pos.x;
            centerZ = pos.z;
        }

        String dim = MapRenderer.dimension();
        var v = view();
        int primary = 0xFF000000 | (Theme.primary() & 0xFFFFFF);

        // Background, grid and explored tiles.
        graphics.fill(0, 0, width, height, 0xFF0B0D10);
        grid(graphics, v);
        // The radius is half the screen diagonal plus 2, so tiles reach the corners as well as the
        // edges.
        MapRenderer.tiles(graphics, v, (float) Math.hypot(width, height) / 2f + 2f, 400);

        if (showTrail) {
            MapRenderer.trail(graphics, v, MapStore.get().trail(dim),
                    0, 0, width, height, 0xFF000000 | (primary & 0xFFFFFF), 1.6f * uiScale);
        }

        WorldMap worldMap = TempleNzClient.module(WorldMap.class);
        // When no WorldMap module is registered, players are shown.
        boolean showPlayers = worldMap == null || worldMap.showPlayers();
        if (showPlayers) {
            MapRenderer.players(graphics, v, 3f * uiScale, 0xFFFF5A5F);
        }

        ui.begin(graphics);

        if (showPlayers) {
            for (Player p : minecraft.level.players()) {
                // The local player is skipped here because the facing arrow below marks them.
                if (p == minecraft.player) continue;
                float[] s = v.toScreen(p.getX(), p.getZ());
                ui.textMiddle(p.getName().getString(), s[0] + 5 * uiScale, s[1],
                        7.5f * uiScale, 0xE6FFFFFF, Fonts.MEDIUM);
            }
        }

        // Waypoints, with a little flag over each.
        Waypoints.Waypoint hovered = null;
        for (var wp : Waypoints.visibleIn(dim)) {
            double[] at = wp.in(dim);
            float[] s = v.toScreen(at[0], at[2]);
            // Hit box: 7 px either side of the point, from 20 px above it to 2 px below, covering
            // the flag drawn above the point. waypointAt uses the same box, so the two must change
            // together. A later waypoint overwrites hovered, so the last match in the list wins.
            boolean over = Math.abs(pointerX - s[0]) <= 7 * uiScale
                    && pointerY <= s[1] + 2 * uiScale
                    && pointerY >= s[1] - 20 * uiScale;
            if (over) hovered = wp;
            // A waypoint whose own dimension differs from the one shown is drawn with partial
            // alpha.
            boolean here = wp.dimension.equals(dim);

            // The selected or hovered marker is drawn larger, 20 against 17 units.
            float size = (wp == selected || over ? 20 : 17) * uiScale;
            float anchor = Sprites.marker(graphics, s[0], s[1], size,
                    (here ? 0xFF000000 : 0x99000000) | (wp.color & 0xFFFFFF));

            float labelY = anchor - 2 * uiScale;
            // The caret toggles every 500 ms: currentTimeMillis / 500 alternates between even and
            // odd.
            String caption = wp == renaming
                    ? renameText + (System.currentTimeMillis() / 500 % 2 == 0 ? "|" : "")
                    : wp.name;
            WorldMap.label(graphics, ui, caption, s[0], labelY, 8.5f * uiScale, uiScale);
        }

        // Your guiding line, if you have one.
        Vec3 me = minecraft.player.getPosition(partialTick);
        // toScreen returns screen x and y as a two-element array.
        float[] myScreen = v.toScreen(me.x, me.z);
        double[] goal = null;
        if (goal != null) {
            float[] g = v.toScreen(goal[0], goal[1]);
            Draw2D.line(graphics, myScreen[0], myScreen[1], g[0], g[1], 1f, 0x80FFFFFF);
            float r = 5 * uiScale;
            Draw2D.outline(graphics, g[0] - r, g[1] - r, g[0] + r, g[1] + r, 1.5f, 0xFFFFFFFF);
        }

        // Where you are and which way you face.
        Sprites.arrow(graphics, myScreen[0], myScreen[1], 18 * uiScale,
                (float) Math.toRadians(minecraft.player.getViewYRot(partialTick) + 180), 0xFFFFFFFF);

        // Where your pointer is, in blocks, not pixels.
        double[] cursor = v.toWorld(pointerX, pointerY);

        // --- The one panel, top-left: the place and the cursor. ---------------
        String placeLine = "Cursor " + StreamerMode.xz((int) Math.floor(cursor[0]),
                (int) Math.floor(cursor[1])) + "   \u00b7   " + zoomLabel();
        // Text starts 12 px inside the panel, at 22 against a panel edge of 10. The panel width
        // adds 24 so both sides get the same margin around the wider of the two lines.
        String headline = "Map  \u00b7  " + dimensionName(dim);
        float infoWidth = Math.max(ui.textWidth(headline, Fonts.SEMIBOLD, 11 * uiScale),
                ui.textWidth(placeLine, Fonts.MEDIUM, 8 * uiScale)) + 24 * uiScale;
        panel(graphics, 10 * uiScale, 10 * uiScale, infoWidth, 36 * uiScale);
        ui.textMiddle(headline, 22 * uiScale, 22 * uiScale, 11 * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);
        ui.textMiddle(placeLine, 22 * uiScale, 36 * uiScale, 8 * uiScale, 0xB3FFFFFF, Fonts.MEDIUM);

        // --- Buttons along the top-right, placed right to left. ----------------
        float right = width - 10 * uiScale;
        // Each button returns its own left edge minus a 6 px gap, so Close is the rightmost and
        // each later button sits to the left of the one before.
        right = button(graphics, ui, right, "Close", this::onClose);
        right = button(graphics, ui, right, showList ? "Hide list" : "Waypoints",
                () -> showList = !showList);
        right = button(graphics, ui, right, showTrail ? "Hide path" : "Show path",
                () -> showTrail = !showTrail);
        right = button(graphics, ui, right, "Add here",
                () -> WaypointsModule.added(Waypoints.addHere(null)));
        // This button only turns follow on; its label shows whether follow is already on.
        right = button(graphics, ui, right, follow ? "Following" : "Centre on me",
                () -> follow = true);

        // Drawn after the header buttons, so its rows come later in buttons and take clicks first.
        if (showList) list(graphics, ui, dim);
        // The selection may have been removed or may not be in Waypoints.here(), so details show
        // only while it is still there.
        if (selected != null && Waypoints.here().contains(selected)) {
            details(graphics, ui, dim, selected);
        }

        // An open menu suppresses the hover tip.
        if (menu != null) {
            drawMenu(graphics, ui);
        } else if (hovered != null && hovered != selected) {
            // Hover preview; details open on click.
            String coords = StreamerMode.xyz(hovered.x, hovered.y, hovered.z)
                    + "  \u00b7  " + distanceTo(hovered, dim);
            // The tip starts 12 px below and right of the pointer, and tip pulls it back inside
            // the screen.
            tip(graphics, ui, pointerX + 12, pointerY + 12, hovered.name, coords);
        }
    }

    /** A quiet grid, stronger while you are close enough for it to mean something. */
    private void grid(GuiGraphicsExtractor g, MapRenderer.View v) {
        // Lines for every block appear from 8 px per block up, lines every 16 blocks from 0.5 px
        // per block, and no grid below that. For example, scale 0.25 gives no grid.
        int spacing = scale >= 8 ? 1 : scale >= 0.5f ? 16 : 0;
        if (spacing == 0) return;

        int color = spacing == 1 ? 0x14FFFFFF : 0x10FFFFFF;
        double[] topLeft = v.toWorld(0, 0);
        double[] bottomRight = v.toWorld(width, height);
        // Floors to a multiple of spacing so the lines fall on world coordinates. For example, a
        // left edge at -37.4 with spacing 16 gives floor(-2.34) = -3, which starts the lines at
        // -48.
        int startX = (int) Math.floor(topLeft[0] / spacing) * spacing;
        int startZ = (int) Math.floor(topLeft[1] / spacing) * spacing;

        for (int x = startX; x <= bottomRight[0]; x += spacing) {
            float sx = v.toScreen(x, 0)[0];
            g.fill(Math.round(sx), 0, Math.round(sx) + 1, height, color);
        }
        for (int z = startZ; z <= bottomRight[1]; z += spacing) {
            float sy = v.toScreen(0, z)[1];
            g.fill(0, Math.round(sy), width, Math.round(sy) + 1, color);
        }
    }

    private String zoomLabel() {
        // Zooms below 1 are shown inverted. For example, scale 0.25 reads "1 px per 4 blocks" and
        // scale 1.5625 reads "1.6 px per block".
        return scale >= 1
                ? String.format(Locale.ROOT, "%s px per block", trim(scale))
                : String.format(Locale.ROOT, "1 px per %s blocks", trim(1f / scale));
    }

    private static String trim(float v) {
        // Whole values are printed without a decimal; others get one decimal place.
        return v == Math.round(v) ? Integer.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Any other id is shown unchanged.
     */
    private static String dimensionName(String id) {
        return switch (id) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            default -> id;
        };
    }

    private String distanceTo(Waypoints.Waypoint wp, String dim) {
        double[] at = wp.in(dim);
        // Horizontal distance only, ignoring Y. From 1000 up it is shown in km with two decimals
        // (1534 gives "1.53 km"); below that it is rounded metres (812.6 gives "813 m").
        double d = Math.hypot(at[0] - minecraft.player.getX(), at[2] - minecraft.player.getZ());
        return d >= 1000 ? String.format(Locale.ROOT, "%.2f km", d / 1000) : Math.round(d) + " m";
    }

    private void panel(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        // A lighter rect 1 px larger is drawn first, and the body drawn over it leaves a thin
        // border.
        Draw2D.pixelRound(g, x - 1, y - 1, x + w + 1, y + h + 1, 9 * uiScale + 1, 0x24FFFFFF);
        Draw2D.pixelRound(g, x, y, x + w, y + h, 9 * uiScale, 0xE6181B20);
    }

    /** Draws a pill button anchored by its right edge; returns the next right edge. */
    private float button(GuiGraphicsExtractor g, Ui ui, float right, String label, Runnable action) {
        float height = 22 * uiScale;
        float width = ui.textWidth(label, Fonts.SEMIBOLD, 8.5f * uiScale) + 22 * uiScale;
        float x = right - width, y = 10 * uiScale;
        // Hover uses the pointer stored at the start of this render.
        boolean hot = mouseX >= x && mouseY >= y && mouseX <= x + width && mouseY <= y + height;
        Draw2D.pixelRound(g, x - 1, y - 1, x + width + 1, y + height + 1, height / 2 + 1, 0x24FFFFFF);
        Draw2D.pixelRound(g, x, y, x + width, y + height, height / 2,
                hot ? 0xF02A2E36 : 0xE6181B20);
        ui.textMiddle(label, x + 11 * uiScale, y + height / 2, 8.5f * uiScale,
                hot ? 0xFFFFFFFF : 0xE0FFFFFF, Fonts.SEMIBOLD);
        // Registers the rectangle so that a later click runs the action.
        buttons.add(new Button(x, y, x + width, y + height, action));
        return x - 6 * uiScale;
    }

    /** The waypoint list as a panel under the header row, clamped to the screen. */
    private void list(GuiGraphicsExtractor graphics, Ui ui, String dim) {
        var marks = Waypoints.here();
        float panelWidth = 210 * uiScale, rowHeight = 24 * uiScale;
        float left = width - panelWidth - 10 * uiScale, top = 42 * uiScale;
        // The height grows with the rows, with at least one row for the empty message, and is
        // capped at the screen bottom less a 10 px margin. For example, three waypoints at uiScale
        // 1 need 34 + 72 = 106.
        float panelHeight = Math.min(height - top - 10 * uiScale,
                34 * uiScale + Math.max(1, marks.size()) * rowHeight);

        panel(graphics, left, top, panelWidth, panelHeight);
        ui.textMiddle("Waypoints", left + 12 * uiScale, top + 15 * uiScale,
                10 * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);

        float rowTop = top + 30 * uiScale;
        if (marks.isEmpty()) {
            ui.textMiddle("None yet: right-click the map to add one", left + 12 * uiScale,
                    rowTop + rowHeight / 2, 8 * uiScale, 0x99FFFFFF, Fonts.MEDIUM);
            return;
        }

        for (var wp : marks) {
            // Rows that would pass the panel bottom are not drawn or registered, and the loop
            // stops at the first one.
            if (rowTop + rowHeight > top + panelHeight) break;
            boolean hot = mouseX >= left && mouseX <= left + panelWidth
                    && mouseY >= rowTop && mouseY <= rowTop + rowHeight;
            if (hot || wp == selected) {
                Draw2D.pixelRound(graphics, left + 4 * uiScale, rowTop,
                        left + panelWidth - 4 * uiScale, rowTop + rowHeight, 6 * uiScale,
                        wp == selected ? 0x30FFFFFF : 0x18FFFFFF);
            }

            float dot = 4 * uiScale;
            Draw2D.circle(graphics, left + 12 * uiScale + dot, rowTop + rowHeight / 2, dot,
                    (wp.visible ? 0xFF000000 : 0x60000000) | (wp.color & 0xFFFFFF));
            ui.textMiddle(wp.name, left + 26 * uiScale, rowTop + rowHeight / 2,
                    8.5f * uiScale, wp.visible ? 0xFFFFFFFF : 0x80FFFFFF, Fonts.SEMIBOLD);

            // The right-hand text shows the distance when the waypoint shows in this dimension,
            // and its dimension name otherwise.
            String trail = wp.showsIn(dim) ? distanceTo(wp, dim) : dimensionName(wp.dimension);
            float trailWidth = ui.textWidth(trail, Fonts.MEDIUM, 7.5f * uiScale);
            ui.textMiddle(trail, left + panelWidth - 12 * uiScale - trailWidth,
                    rowTop + rowHeight / 2, 7.5f * uiScale, 0x99FFFFFF, Fonts.MEDIUM);

            Waypoints.Waypoint mark = wp;
            // A click always selects the waypoint. It centres the view only when the waypoint
            // shows in this dimension, and turns follow off so the new centre is not overwritten
            // next frame.
            buttons.add(new Button(left, rowTop, left + panelWidth, rowTop + rowHeight, () -> {
                selected = mark;
                if (mark.showsIn(dim)) {
                    double[] at = mark.in(dim);
                    follow = false;
                    centerX = at[0];
                    centerZ = at[2];
                }
            }));
            rowTop += rowHeight;
        }
    }

    /** Details for the selected waypoint, as a bottom sheet. */
    private void details(GuiGraphicsExtractor graphics, Ui ui, String dim, Waypoints.Waypoint wp) {
        // Fixed-size sheet anchored to the bottom-left corner.
        float panelWidth = 230 * uiScale, panelHeight = 74 * uiScale;
        float left = 10 * uiScale, top = height - panelHeight - 10 * uiScale;
        panel(graphics, left, top, panelWidth, panelHeight);

        Draw2D.circle(graphics, left + 16 * uiScale, top + 15 * uiScale, 4 * uiScale,
                0xFF000000 | (wp.color & 0xFFFFFF));
        // Here the caret is drawn steadily, unlike the blinking caret on the map label.
        ui.textMiddle(wp == renaming ? renameText + "|" : wp.name,
                left + 26 * uiScale, top + 15 * uiScale, 10 * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);

        String sub = StreamerMode.xyz(wp.x, wp.y, wp.z) + "  \u00b7  "
                + dimensionName(wp.dimension)
                + (wp.showsIn(dim) ? "  \u00b7  " + distanceTo(wp, dim) : "");
        ui.textMiddle(sub, left + 12 * uiScale, top + 31 * uiScale,
                8 * uiScale, 0xB3FFFFFF, Fonts.MEDIUM);

        // Action buttons, laid out left to right.
        float buttonTop = top + panelHeight - 30 * uiScale, x = left + 10 * uiScale;
        // Toggles: the first click starts a rename with the current name, and the second commits
        // it through finishRename.
        x = smallButton(graphics, ui, x, buttonTop,
                wp == renaming ? "Save name" : "Rename", () -> {
                    if (renaming == wp) {
                        finishRename();
                    } else {
                        renaming = wp;
                        renameText = new StringBuilder(wp.name);
                    }
                });
        x = smallButton(graphics, ui, x, buttonTop, wp.visible ? "Hide" : "Show", () -> {
            wp.visible = !wp.visible;
            Waypoints.save();
        });
        x = smallButton(graphics, ui, x, buttonTop, "Colour", () -> {
            // Steps to the next palette colour, wrapping from the last back to the first. If the
            // current colour is not in the palette, i ends at 7 and (7 + 1) % 7 picks the second
            // entry.
            int[] palette = {0xFFFFD60A, 0xFF64D2FF, 0xFF30D158, 0xFFFF6482, 0xFFBF5AF2, 0xFFFF9F0A, 0xFFFFFFFF};
            int i = 0;
            while (i < palette.length && palette[i] != wp.color) i++;
            wp.color = palette[(i + 1) % palette.length];
            Waypoints.save();
        });
        // Also clears selected and renaming so the sheet and any caret go away with the waypoint.
        smallButton(graphics, ui, x, buttonTop, "Delete", () -> {
            Waypoints.remove(wp);
            selected = null;
            renaming = null;
        });
    }

    private float smallButton(GuiGraphicsExtractor g, Ui ui, float x, float y, String text, Runnable action) {
        float height = 20 * uiScale;
        float width = ui.textWidth(text, Fonts.SEMIBOLD, 8 * uiScale) + 16 * uiScale;
        boolean hot = mouseX >= x && mouseY >= y && mouseX <= x + width && mouseY <= y + height;
        Draw2D.pixelRound(g, x, y, x + width, y + height, height / 2,
                hot ? 0x40FFFFFF : 0x22FFFFFF);
        ui.textMiddle(text, x + 8 * uiScale, y + height / 2, 8 * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);
        buttons.add(new Button(x, y, x + width, y + height, action));
        // Returns the next left edge, after a 5 px gap.
        return x + width + 5 * uiScale;
    }

    private void tip(GuiGraphicsExtractor g, Ui ui, float x, float y, String title, String sub) {
        float boxWidth = Math.max(ui.textWidth(title, Fonts.SEMIBOLD, 9 * uiScale),
                ui.textWidth(sub, Fonts.MEDIUM, 7.5f * uiScale)) + 16 * uiScale;
        float boxHeight = 28 * uiScale;
        // Pulls the box back so it stays 4 px inside the right and bottom edges.
        float left = Math.min(x, width - boxWidth - 4);
        float top = Math.min(y, height - boxHeight - 4);
        panel(g, left, top, boxWidth, boxHeight);
        ui.textMiddle(title, left + 8 * uiScale, top + 9 * uiScale, 9 * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);
        ui.textMiddle(sub, left + 8 * uiScale, top + 20 * uiScale, 7.5f * uiScale, 0xB3FFFFFF, Fonts.MEDIUM);
    }

    private void drawMenu(GuiGraphicsExtractor graphics, Ui ui) {
        float rowHeight = 22 * uiScale;
        // Starts at a minimum width, then widens to fit the longest label plus 24 px of padding.
        float panelWidth = 10 * uiScale;
        for (var text : menu.labels) {
            panelWidth = Math.max(panelWidth,
                    ui.textWidth(text, Fonts.SEMIBOLD, 8.5f * uiScale) + 24 * uiScale);
        }
        float panelHeight = menu.labels.size() * rowHeight + 8 * uiScale;
        // The menu opens at the click point but is kept 4 px inside the screen.
        float left = Math.min(menu.x, width - panelWidth - 4), top = Math.min(menu.y, height - panelHeight - 4);
        panel(graphics, left, top, panelWidth, panelHeight);

        for (int i = 0; i < menu.labels.size(); i++) {
            float rowTop = top + 4 * uiScale + i * rowHeight;
            boolean hot = mouseX >= left && mouseX <= left + panelWidth
                    && mouseY >= rowTop && mouseY <= rowTop + rowHeight;
            if (hot) {
                Draw2D.pixelRound(graphics, left + 4 * uiScale, rowTop,
                        left + panelWidth - 4 * uiScale, rowTop + rowHeight, 6 * uiScale,
                        0x2AFFFFFF);
            }
            ui.textMiddle(menu.labels.get(i), left + 12 * uiScale, rowTop + rowHeight / 2,
                    8.5f * uiScale, 0xFFFFFFFF, Fonts.SEMIBOLD);
            var action = menu.actions.get(i);
            // The menu is cleared before the action runs, so choosing an entry always closes it.
            buttons.add(new Button(left, rowTop, left + panelWidth, rowTop + rowHeight, () -> {
                menu = null;
                action.run();
            }));
        }
    }

    private void openMenu(double screenX, double screenY) {
        String dim = MapRenderer.dimension();
        double[] atWorld = view().toWorld(screenX, screenY);
        // A right-click on a marker offers actions for that waypoint; anywhere else it offers
        // actions for that map point.
        Waypoints.Waypoint over = waypointAt(screenX, screenY, dim);

        var labels = new ArrayList<String>();
        var actions = new ArrayList<Runnable>();
        if (over != null) {
            // The waypoint is selected straight away, so its details show while the menu is open.
            selected = over;
            labels.add("Rename");
            actions.add(() -> {
                renaming = over;
                renameText = new StringBuilder(over.name);
            });
            labels.add(over.visible ? "Hide" : "Show");
            actions.add(() -> {
                over.visible = !over.visible;
                Waypoints.save();
            });
            labels.add("Delete");
            actions.add(() -> {
                Waypoints.remove(over);
                selected = null;
            });
        } else {
            // Block coordinates are fixed when the menu opens, not when the entry is chosen.
            int x = (int) Math.floor(atWorld[0]), z = (int) Math.floor(atWorld[1]);
            labels.add("Add waypoint here");
            actions.add(() -> {
                int y = minecraft.player.getBlockY();
                // Shifting right by 4 gives chunk coordinates. If that chunk is loaded, Y comes
                // from the MOTION_BLOCKING heightmap; otherwise the player's block Y is kept.
                if (minecraft.level.hasChunk(x >> 4, z >> 4)) {
                    y = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                }
                var created = Waypoints.add(null, x, y, z);
                WaypointsModule.added(created);
                selected = created;
                renaming = created;
                // The new waypoint goes straight into rename mode. If add returned null, renaming
                // is null too and the text is empty.
                renameText = new StringBuilder(created == null ? "" : created.name);
            });
            labels.add("Centre here");
            actions.add(() -> {
                follow = false;
                // Centres on the exact world point under the click and stops following.
                centerX = atWorld[0];
                centerZ = atWorld[1];
            });
        }
        menu = new Menu((float) screenX, (float) screenY, atWorld[0], atWorld[1], over, labels, actions);
    }

    /**
     * Uses the same hit box as the render loop, and the last matching waypoint wins, so a click
     * picks the marker that was shown as hovered.
     */
    private Waypoints.Waypoint waypointAt(double screenX, double screenY, String dim) {
        var v = view();
        Waypoints.Waypoint hit = null;
        for (var wp : Waypoints.visibleIn(dim)) {
            double[] at = wp.in(dim);
            float[] s = v.toScreen(at[0], at[2]);
            if (Math.abs(screenX - s[0]) <= 7 * uiScale
                    && screenY <= s[1] + 2 * uiScale
                    && screenY >= s[1] - 20 * uiScale) {
                hit = wp;
            }
        }
        return hit;
    }

    private void finishRename() {
        // Blank input is ignored and the old name kept, while rename mode ends either way. Stored
        // names are trimmed.
        if (renaming != null && renameText != null && !renameText.toString().isBlank()) {
            renaming.name = renameText.toString().trim();
            Waypoints.save();
        }
        renaming = null;
    }

    // ---- input ----------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x(), my = event.y();

        // Walks buttons from the end so the most recently drawn control gets the click. Only
        // button 1 runs controls.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            var b = buttons.get(i);
            if (event.button() == 1 && mx >= b.x0() && my >= b.y0() && mx <= b.x1() && my <= b.y1()) {
                b.action().run();
                return true;
            }
        }
        // Any other click while the menu is open only closes it.
        if (menu != null) {
            menu = null;
            return true;
        }
        // Clicking anywhere outside a control commits a rename in progress before the click is
        // handled.
        if (renaming != null) finishRename();

        // Button 3 opens the context menu at the pointer.
        if (event.button() == 3) {
            openMenu(mx, my);
            return true;
        }
        if (event.button() == 1) {
            Waypoints.Waypoint hit = waypointAt(mx, my, MapRenderer.dimension());
            if (hit != null) {
                selected = hit;
                return true;
            }
            // A press on empty map records the start point for a possible pan.
            dragging = true;
            moved = false;
            dragX = mx;
            dragY = my;
            dragCX = centerX;
            dragCZ = centerZ;
        }
        // Every click is consumed, whatever button it used.
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // The 2 px threshold is measured from the press point, and once crossed it stays
            // crossed for the rest of the drag.
            if (Math.hypot(event.x() - dragX, event.y() - dragY) > 2) {
                moved = true;
                follow = false;
            }
            if (moved) {
                // Dividing by scale turns pixels into blocks, and subtracting makes the map follow
                // the pointer. For example, dragging 64 px right at scale 2 moves the centre 32
                // blocks toward lower X.
                centerX = dragCX - (event.x() - dragX) / scale;
                centerZ = dragCZ - (event.y() - dragY) / scale;
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A button 1 release that never became a pan clears the selection.
        if (dragging && !moved && event.button() == 1) {
            // A click on empty map clears the open panels.
            selected = null;
        }
        dragging = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double wheelX, double wheelY) {
        // Horizontal scrolling is ignored.
        if (wheelY == 0) return true;
        var v = view();
        double[] under = v.toWorld(mx, my);

        // Each notch multiplies or divides the zoom by 1.25, within the bounds. For example, scale
        // 1 with wheelY 2 gives 1.5625.
        scale = (float) Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * Math.pow(1.25, wheelY)));

        // Zoom toward the pointer.
        if (!follow) {
            var after = view().toWorld(mx, my);
            centerX += under[0] - after[0];
            centerZ += under[1] - after[1];
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While renaming, every key is consumed, so the close and follow keys below cannot fire.
        if (renaming != null) {
            // 40 and 88 confirm the rename, 41 cancels it, 42 deletes a character.
            if (event.key() == 40 || event.key() == 88) {
                finishRename();
            } else if (event.key() == 41) {
                renaming = null;
            } else if (event.key() == 42 && !renameText.isEmpty()) {
                renameText.setLength(renameText.length() - 1);
            }
            return true;
        }
        // Key 41 first closes an open menu, and otherwise closes the screen.
        if (event.key() == 41) {
            if (menu != null) menu = null; else onClose();
            return true;
        }
        // Pressing the open key again closes the map.
        WorldMap module = TempleNzClient.module(WorldMap.class);
        // Only checked when the open key is bound.
        if (module != null && module.openKey().isBound()
                && event.key() == module.openKey().get()) {
            onClose();
            return true;
        }
        // Key 6 turns follow back on.
        if (event.key() == 6) {
            follow = true;
            return true;
        }
        // All other keys go to the default Screen handling.
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (renaming != null) {
            // Only allowed chat characters are accepted, and nothing is added once the text
            // reaches 32 chars.
            if (event.isAllowedChatCharacter() && renameText.length() < 32) {
                renameText.append(event.codepointAsString());
            }
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * Screen rectangle of a clickable area, edges included, with the action to run.
     */
    private record Button(float x0, float y0, float x1, float y1, Runnable action) { }

    /**
     * Where the menu opened, on screen and in the world, the waypoint under it if any, and its
     * labels with matching actions at the same indexes.
     */
    private record Menu(float x, float y, double wx, double wz,
                        Waypoints.Waypoint waypoint, List<String> labels, List<Runnable> actions) { }

    /**
     * Returns ServerKey.current().
     */
    static String where() {
        return ServerKey.current();
    }
}
