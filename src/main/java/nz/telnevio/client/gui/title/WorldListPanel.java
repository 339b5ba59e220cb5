/*
 * Supplies the singleplayer world list to a panel host through the PanelContent callbacks. load()
 * fetches level summaries off-thread and installs a sorted list on the client thread, and rows()
 * and drawRow() render that list. activate, edit and delete turn a row index into opening the
 * world, an edit screen or a confirmed deletion, and each returns to the owner screen afterwards.
 * Icon textures are cached by level id as rows are drawn and are released by close(), which load()
 * also calls before every refresh.
 */
package nz.telnevio.client.gui.title;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import nz.telnevio.client.compat.Platform;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Ui;

/** The singleplayer world list, phrased as a {@link PanelContent} so it drops straight into
 *  the floating panel. Loads the world summaries asynchronously; world icons are loaded
 *  the first time their row is drawn. */
public final class WorldListPanel implements PanelContent {
    /**
     * Uses an unpadded day, abbreviated month, four-digit year and 24-hour time; Locale.ROOT keeps
     * the month names the same whatever the system locale is.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ROOT);

    private final TitleCanvas canvas;
    private final Screen owner;
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Stays null until the first load completes, and rows() counts null as zero rows.
     */
    private List<LevelSummary> worlds;
    private boolean worldsLoading;
    /**
     * Keyed by level id; entries live until close() disposes them.
     */
    private final Map<String, FaviconTexture> worldIcons = new HashMap<>();

    public WorldListPanel(TitleCanvas canvas, Screen owner) {
        this.canvas = canvas;
        this.owner = owner;
    }

    @Override public String title() { return "Singleplayer"; }
    @Override public String subtitle() {
        int n = rows();
        // The count is ignored while loading; otherwise 1 gives "1 world" and 0 or 3 give "0
        // worlds" or "3 worlds".
        return worldsLoading ? "Loading worlds\u2026" : n + (n == 1 ? " world" : " worlds");
    }
    @Override public int rows() { return worlds == null ? 0 : worlds.size(); }
    @Override public String emptyText() { return worldsLoading ? "" : "No worlds yet. Create one to get started."; }
    /**
     * Keys are positional, so after a reload a key names whichever world now sits at that index.
     */
    @Override public String rowKey(int i) { return "world:" + i; }
    @Override public String primaryLabel() { return "Play world"; }
    @Override public String hint() { return "Double-click a world to play"; }

    @Override
    public List<HeaderAction> headerActions() {
        return List.of(
                new HeaderAction("Folder", Icons.Icon.FOLDER,
                        () -> Platform.openPath(minecraft.getLevelSource().getBaseDir()), false),
                new HeaderAction("Create world", Icons.Icon.PLUS,
                        () -> CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(owner)), true));
    }

    @Override
    public void drawRow(Ui ui, GuiGraphicsExtractor g, int i, float x, float y, float w, float h, float alpha) {
        // No bounds check here; the host must pass only i below rows().
        worldRow(ui, g, worlds.get(i), x, y, w, h, alpha);
    }

    @Override
    public void activate(int i) {
        if (worlds == null || i < 0 || i >= worlds.size()) return;
        LevelSummary ws = worlds.get(i);
        // Worlds whose primary action is inactive, the ones drawn with the warning blurb, do
        // nothing when activated.
        if (ws.primaryActionActive())
            minecraft.createWorldOpenFlows().openWorld(ws.getLevelId(), () -> minecraft.gui.setScreen(owner));
    }

    @Override
    public void edit(int i) {
        if (worlds == null || i < 0 || i >= worlds.size()) return;
        final String id = worlds.get(i).getLevelId();
        try {
            // A throw here, or one rethrown below, ends in the outer catch and shows the
            // world-access failure toast.
            LevelStorageSource.LevelStorageAccess access = minecraft.getLevelSource().validateAndCreateAccess(id);
            try {
                minecraft.gui.setScreen(EditWorldScreen.create(minecraft, access, res -> {
                    // Close the opened access whichever way Edit resolves.
                    access.safeClose();
                    minecraft.gui.setScreen(owner);
                }));
            } catch (Exception e) {
                // If creating or showing the edit screen fails, the access is closed here because
                // the screen's callback will never run to close it.
                access.safeClose();
                throw e;
            }
        } catch (Exception e) {
            SystemToast.onWorldAccessFailure(minecraft, id);
        }
    }

    @Override
    public void delete(int i, Runnable deselect) {
        if (worlds == null || i < 0 || i >= worlds.size()) return;
        final LevelSummary ws = worlds.get(i);
        minecraft.gui.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // try-with-resources so the access is released once the level is deleted.
                try (LevelStorageSource.LevelStorageAccess access = minecraft.getLevelSource().createAccess(ws.getLevelId())) {
                    access.deleteLevel();
                } catch (Exception e) {
                    // A failed delete still falls through to deselect and reload, so the list
                    // shows what is actually on disk.
                    SystemToast.onWorldDeleteFailure(minecraft, ws.getLevelId());
                }
                // Deselecting before the reload stops the host keeping an index that would now
                // point at a different world.
                deselect.run();
                load();
            }
            // Runs for both confirm and cancel, so either answer returns to the owner screen.
            minecraft.gui.setScreen(owner);
        }, Component.translatable("selectWorld.deleteQuestion"),
           Component.translatable("selectWorld.deleteWarning", ws.getLevelName()),
           Component.translatable("selectWorld.deleteButton"), CommonComponents.GUI_CANCEL));
    }

    @Override
    public void load() {
        worldsLoading = true;
        // Disposing the cached icons makes the next draws read each world's icon file again.
        close();
        try {
            LevelStorageSource.LevelCandidates candidates = minecraft.getLevelSource().findLevelCandidates();
            // whenComplete can run on a worker thread; minecraft.execute hands the update to the
            // client thread so the fields change between frames. A failed load gives a null list,
            // which becomes an empty one.
            minecraft.getLevelSource().loadLevelSummaries(candidates).whenComplete((list, err) -> minecraft.execute(() -> {
                worldsLoading = false;
                List<LevelSummary> sorted = new ArrayList<>(list == null ? List.of() : list);
                // A null comparator sorts by LevelSummary's natural ordering.
                sorted.sort(null);
                worlds = sorted;
            }));
        } catch (Exception e) {
            // If finding candidates throws synchronously, the panel shows the empty state instead
            // of loading forever.
            worldsLoading = false;
            worlds = List.of();
        }
    }

    @Override
    public void close() {
        worldIcons.values().forEach(FaviconTexture::close);
        worldIcons.clear();
    }

    private void worldRow(Ui ui, GuiGraphicsExtractor g, LevelSummary ws, float x, float y, float w, float h, float alpha) {
        float s = canvas.s();
        // Layout is in unscaled units; s is applied only to the Icons.draw call below.
        float icon = 34;
        float ix = x + 8;
        float iy = y + (h - icon) / 2;

        // Each texture is created once per level id; a failed read clears it instead of breaking
        // the draw.
        FaviconTexture tex = worldIcons.computeIfAbsent(ws.getLevelId(), id -> {
            FaviconTexture t = FaviconTexture.forWorld(minecraft.getTextureManager(), id);
            Path p = ws.getIcon();
            if (p != null && Files.isRegularFile(p))
                try (InputStream in = Files.newInputStream(p)) { t.upload(NativeImage.read(in)); } catch (Throwable ignored) { t.clear(); }
            return t;
        });
        Path iconPath = ws.getIcon();
        // File existence is checked again on every draw, apart from the cache; with no icon file
        // the mountain glyph is drawn instead.
        boolean hasIcon = iconPath != null && Files.isRegularFile(iconPath);
        canvas.blitIcon(g, hasIcon ? tex.textureLocation() : null, ix, iy, icon, alpha, Icons.Icon.MOUNTAIN);

        float tx = ix + icon + 10, right = x + w - 12;
        // Title + meta column.
        canvas.label(TitleCanvas.ellipsize(ui, ws.getLevelName(), Fonts.SEMIBOLD, 11, right - tx - 120), tx, y + 15, 11, -1, Fonts.SEMIBOLD);

        // For example, a hardcore world with commands gives "Hardcore, cheats  ·  " followed by
        // the version name.
        String meta = (ws.isHardcore() ? "Hardcore" : TitleCanvas.cap(ws.getGameMode().getName()))
                + (ws.hasCommands() ? ", cheats" : "") + "  \u00b7  " + ws.getWorldVersionName().getString();
        canvas.label(TitleCanvas.ellipsize(ui, meta, Fonts.MEDIUM, 9, right - tx - 20), tx, y + 29, 9, 0xA6FFFFFF, Fonts.MEDIUM);
        canvas.label(ws.getLevelId(), tx, y + 40, 8, 0x59FFFFFF, Fonts.MEDIUM);

        // Last-played on the right, with a clock glyph.
        long lp = ws.getLastPlayed();
        // A zero or negative last-played value means no date and no clock are drawn.
        if (lp > 0) {
            String date = DATE.format(Instant.ofEpochMilli(lp).atZone(ZoneId.systemDefault()));
            float dw = ui.textWidth(date, Fonts.MEDIUM, 8.5f);
            canvas.label(date, right - dw, y + 15, 8.5f, 0x8CFFFFFF, Fonts.MEDIUM);
            // Icons.draw takes scaled coordinates, so each value is multiplied by s; the clock
            // sits 9 units left of the date.
            Icons.draw(g, Icons.Icon.CLOCK, (right - dw - 9) * s, (y + 15) * s, 9.5f * s,
                    TitleCanvas.fade(0x80FFFFFF, alpha));
        }
        // Warning blurb for worlds that can't be played as-is.
        if (!ws.primaryActionActive()) {
            String info = ws.getInfo().getString();
            float iw = ui.textWidth(info, Fonts.MEDIUM, 8.5f);
            // Clipped to 200 units and right-aligned; for example, an info width of 80 starts at
            // right minus 80, while longer text starts at right minus 200.
            canvas.label(TitleCanvas.ellipsize(ui, info, Fonts.MEDIUM, 8.5f, 200),
                    right - Math.min(200, iw), y + 36, 8.5f, 0xFFFF9F0A, Fonts.MEDIUM);
        }
    }
}
