package nz.telnevio.client.gui.popup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.gui.ConfigComment;
import nz.telnevio.client.gui.ConfigEntry;
import nz.telnevio.client.gui.ConfigLibrary;
import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.gui.widget.TextInput;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.ui.TimeAgo;

/**
 * The shared config library: browsing, publishing one with a title, and the detail
 * view where a config is read, voted, commented on and loaded.
 *
 * <p>Everything here that talks to the server is a future, applied back on the game
 * thread by checking a generation or identity from the moment the request left, so a
 * slow answer can never overwrite a view the player has since moved away from.
 */
public final class ConfigLibraryPopup {
    /** What the popup is showing. */
    private enum Mode { NONE, PUBLISH, LIBRARY }

    /** The sort choices the library offers, server keys first. */
    private static final String[][] SORTS = {
            {"top", "Most votes"}, {"new", "Newest"}, {"old", "Oldest"},
            {"downloads", "Most loaded"}, {"comments", "Most comments"},
    };

    /**
     * All of this state is read and written on the game thread; every server reply is applied
     * through mc().execute.
     */
    private final MenuCanvas c;
    private final Ui ui;
    private final ModuleManager modules;
    private final ConfigManager config;
    private final ConfirmDialog confirm;

    private Mode mode = Mode.NONE;
    /** When the current view opened; drives the popup ease. */
    private double born;

    /** The done message once a config has been loaded; undo restores {@link #undoCode}. */
    private String importDone;
    private String undoCode;

    // ── Publish form ─────────────────────────────────────────────────────
    private final TextInput pubTitle = new TextInput(ConfigLibrary.TITLE_MAX, false);
    private final TextInput pubDesc = new TextInput(ConfigLibrary.DESCRIPTION_MAX, true);
    private boolean pubOnDesc;
    private boolean pubSending;
    /** Counts openings of the form, so a reply for an earlier one is dropped. */
    private int pubForm;
    /** The short code once publishing succeeds; publishing is locked after that. */
    private String pubCode;
    private String pubError;

    // ── Library ──────────────────────────────────────────────────────────
    private final TextInput libQuery = new TextInput(60, false);
    /** -1 when the query has not changed since the last refresh. */
    private double libQueryChanged = -1;
    private String libSort = "top";
    private boolean libMine;
    private boolean libSortOpen;
    private final List<ConfigEntry> libItems = new ArrayList<>();
    private boolean libLoading;
    private boolean libMore;
    private int libPage;
    /** Generation counter: a reply for a superseded browse is discarded. */
    private int libRequest;
    private String libError;
    private float libScroll;
    /** Non-null while the detail view for one config is open. */
    private ConfigEntry libOpen;
    private float libDetailScroll;
    private final TextInput libComment = new TextInput(ConfigLibrary.COMMENT_MAX, false);
    /** True while a load or a comment request is in flight. */
    private boolean libBusy;
    private String libStatus;
    /** Rendered scroll positions that ease toward the wheel positions. */
    private float libScrollShown;
    private float libDetailScrollShown;
    private double libAnimTime;
    /** -1 when not closing, else the close start. The library closes by fading out. */
    private double libClosing = -1;
    private boolean libWasDetail;
    private double libViewBorn;
    private float libSortEase;
    /** Per-code birth for the rows' staggered rise. */
    private final Map<String, Double> libRowBorn = new HashMap<>();

    public ConfigLibraryPopup(MenuCanvas canvas, ModuleManager modules, ConfigManager config, ConfirmDialog confirm) {
        this.c = canvas;
        this.ui = canvas.ui();
        this.modules = modules;
        this.config = config;
        this.confirm = confirm;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    public boolean isOpen() {
        return mode != Mode.NONE;
    }

    public void close() {
        // Closing is immediate with no fade, and the form and library state are kept until they
        // are opened again.
        mode = Mode.NONE;
        importDone = null;
    }

    /** True while the library is open and not showing the loaded message. */
    public boolean isBrowsing() {
        return mode == Mode.LIBRARY && importDone == null;
    }

    public void draw() {
        // The loaded message takes the whole popup in either mode.
        if (importDone != null) drawLoaded();
        else if (mode == Mode.PUBLISH) drawPublish();
        else drawLibrary();
    }

    /** Scrolls the library: the detail view when one is open, the list otherwise. */
    public void scroll(float amountY) {
        // The scroll is clamped when drawn, not here.
        if (libOpen != null) libDetailScroll += amountY;
        else libScroll += amountY;
    }

    /** Opens the publish form, cleared from any earlier attempt. */
    public void openPublish() {
        mode = Mode.PUBLISH;
        pubForm++;
        born = c.time();
        pubTitle.clear();
        pubDesc.clear();
        pubOnDesc = false;
        pubSending = false;
        pubCode = null;
        pubError = null;
        // Cancels any library fade-out still in progress.
        libClosing = -1;
    }

    // ── Library: open, browse, search, detail ────────────────────────────

    /** Opens the library on a fresh browse, cleared from any earlier visit. */
    public void openLibrary() {
        mode = Mode.LIBRARY;
        born = c.time();
        libClosing = -1;
        // Reset the frame clock and the eased scroll positions.
        libAnimTime = c.time();
        libScrollShown = 0;
        libDetailScrollShown = 0;
        // Back the view entry clock off so the library does not slide in from nothing.
        libWasDetail = false;
        // Backdating by a second puts the view ease already past its 0.26 s, so it starts settled.
        libViewBorn = c.time() - 1;
        libSortEase = 0;
        libRowBorn.clear();
        libSortOpen = false;
        libQuery.clear();
        libOpen = null;
        libStatus = null;
        importDone = null;
        libScroll = 0;
        libQueryChanged = -1;
        refreshLibrary(false);
    }

    /** Browses the library with the current query and sort; {@code more} appends a page. */
    private void refreshLibrary(boolean more) {
        // Each browse takes a new generation number; a reply that comes back after a newer browse
        // has started sees a different counter and is dropped, so typing fast never shows an older
        // search's results.
        int request = ++libRequest;
        int page = more ? libPage + 1 : 0;
        libLoading = true;
        libError = null;
        ConfigLibrary.browse(libQuery.text().trim(), libSort, page, libMine).thenAccept(reply -> mc().execute(() -> {
            // A stale reply leaves libLoading alone, since the newer request that replaced it has
            // already set it and will clear it itself.
            if (request != libRequest) return;
            libLoading = false;
            if (!reply.ok()) {
                libError = reply.error();
                return;
            }
            if (!more) {
                libItems.clear();
                libRowBorn.clear();
                libScroll = 0;
                libScrollShown = 0;
            }
            int index = 0;
            for (ConfigEntry entry : reply.value().entries()) {
                libItems.add(entry);
                // Each new row eases in, staggered, so a loaded page rises into place.
                libRowBorn.put(entry.code(), c.time() + Math.min(index++, 10) * 0.035);
            }
            // The page only advances on success, so a failed "Show more" asks for the same page
            // again next time.
            libPage = page;
            libMore = reply.value().more();
        }));
    }

    /**
     * Opens one config's detail view. The full record is fetched; until it arrives the
     * view shows what the row already had.
     */
    private void openConfig(ConfigEntry entry) {
        libOpen = entry;
        libDetailScroll = 0;
        libDetailScrollShown = 0;
        libComment.clear();
        libStatus = null;
        String code = entry.code();
        ConfigLibrary.get(code, false).thenAccept(reply -> mc().execute(() -> {
            // The reply applies only while a config with the same code is still open; after Back
            // or opening another one it is ignored.
            if (libOpen == null || !libOpen.hasCode(code)) return;
            if (reply.ok()) {
                libOpen = reply.value();
                // After this the list row and the open view hold the same record, so a vote cast
                // in the detail view also shows on the row.
                replaceItem(libOpen);
            } else {
                libStatus = reply.error();
            }
        }));
    }

    /** Swaps a browsed config for the detailed copy wherever it appears in the list. */
    private void replaceItem(ConfigEntry detailed) {
        // Every row with that code is replaced, not just the first.
        for (int i = 0; i < libItems.size(); i++) {
            if (libItems.get(i).hasCode(detailed.code())) libItems.set(i, detailed);
        }
    }

    /**
     * Loads the open config, with the same replacement and undo as loading a code. The
     * data is fetched fresh at the moment of loading.
     */
    private void loadOpenConfig() {
        // libBusy is shared with sending a comment, so a load and a comment are never in flight
        // together, and a second press of Load while one runs does nothing.
        if (libOpen == null || libBusy) return;
        String code = libOpen.code();
        String title = libOpen.title();
        libBusy = true;
        libStatus = null;
        ConfigLibrary.get(code, true).thenAccept(reply -> mc().execute(() -> {
            libBusy = false;
            if (!reply.ok()) {
                libStatus = reply.error();
                return;
            }
            ConfigEntry detailed = reply.value();
            // The current setup is exported before importing, so Undo can restore exactly what the
            // player had.
            String previous = config.exportCode();
            // A record without data is passed as an empty string, so importCode never receives
            // null.
            ConfigManager.ImportResult result = config.importCode(detailed.data() == null ? "" : detailed.data());
            // On a failed import undoCode and the done dialog stay as they were.
            if (!result.ok()) {
                libStatus = result.error();
                return;
            }
            // The view may have moved on while the data came back, so only the copy
            // that is still showing takes the detailed record.
            if (libOpen != null && libOpen.hasCode(code)) libOpen = detailed;
            replaceItem(detailed);
            // undoCode is only ever set after a successful import.
            undoCode = previous;
            // The title was captured when the request left, so a view change meanwhile does not
            // alter the message. With 1 module it reads "1 module", otherwise "N modules".
            importDone = "Loaded \"" + title + "\": " + result.modules()
                    + (result.modules() == 1 ? " module" : " modules")
                    + " switched to its setup. Undo puts your previous setup back.";
            born = c.time();
            // A toast confirms the load as well as the done dialog.
            if (TempleNzClient.notifications() != null) {
                TempleNzClient.notifications().info("Config loaded", title + " (" + code + ")");
            }
        }));
    }

    /**
     * Votes on a config, optimistically. The row is moved first and the server's total
     * is taken when it answers. Pressing the kind already cast takes it back.
     */
    private void vote(ConfigEntry entry, int kind) {
        int previous = entry.vote();
        // Pressing the arrow already cast retracts it: previous 1 with kind 1 sends 0, previous -1
        // with kind 1 sends 1.
        int desired = previous == kind ? 0 : kind;
        // The arrow and the score move at once; the server's own total replaces the score on reply.
        entry.setVote(desired);
        ConfigLibrary.vote(entry.code(), desired).thenAccept(reply -> mc().execute(() -> {
            // The server's score and vote both replace the local ones, so the optimistic guess is
            // never kept.
            if (reply.ok()) entry.setVoteAndScore(reply.value().score(), reply.value().vote());
            else {
                // On failure the arrow goes back to what it was before the press.
                entry.setVote(previous);
                libStatus = reply.error();
            }
        }));
    }

    /** Posts the comment box's text on the open config. */
    private void sendComment() {
        String text = libComment.text().trim();
        // The comment must be at least 2 characters after trimming; shorter text, no open config,
        // or a request in flight sends nothing.
        if (libOpen == null || libBusy || text.length() < 2) return;
        // The target is captured so the comment lands on the config it was written on even if the
        // view moves on before the reply.
        ConfigEntry target = libOpen;
        libBusy = true;
        ConfigLibrary.comment(target.code(), text).thenAccept(reply -> mc().execute(() -> {
            libBusy = false;
            if (!reply.ok()) {
                libStatus = reply.error();
                return;
            }
            // The box is cleared only on success, so the text survives a failed send for another
            // try.
            target.addComment(reply.value());
            libComment.clear();
            libStatus = null;
        }));
    }

    /** Deletes one of your own comments, and forgets it locally once it is gone. */
    private void deleteComment(ConfigEntry target, ConfigComment comment) {
        ConfigLibrary.deleteComment(comment.id()).thenAccept(reply -> mc().execute(() -> {
            // The comment is dropped locally only once the server confirms and only when the
            // comment list has been loaded.
            if (reply.ok() && target.commentList() != null) target.removeComment(comment.id());
        }));
    }

    /** Removes your own config after a confirmation. */
    private void deleteOpenConfig() {
        if (libOpen == null) return;
        ConfigEntry target = libOpen;
        // Nothing is sent to the server until the player confirms.
        confirm.show("Remove this config?",
                "\"" + target.title() + "\" leaves the library for everyone, with its votes and comments. This cannot be undone.",
                "Remove", 0x40FF6B6B, "Keep", () -> ConfigLibrary.delete(target.code()).thenAccept(reply -> mc().execute(() -> {
                    if (reply.ok()) {
                        // Every row with that code leaves the list, and the detail view closes
                        // back to the list.
                        libItems.removeIf(item -> item.hasCode(target.code()));
                        libOpen = null;
                    } else libStatus = reply.error();
                })));
    }

    /** Publishes the current setup under the title and description in the form. */
    private void submitPublish() {
        // Nothing is sent while a publish is in flight or after one has succeeded.
        if (pubSending || pubCode != null) return;
        String title = pubTitle.text().trim();
        // The title needs at least 3 characters after trimming; on a short title the focus goes
        // back to the title field.
        if (title.length() < ConfigLibrary.TITLE_MIN) {
            pubError = "Give it a title of at least 3 characters.";
            pubOnDesc = false;
            return;
        }
        // The count sent with the config skips always-on modules, so it reflects only what the
        // player turned on.
        int enabled = (int) modules.all().stream().filter(module -> module.isEnabled() && !module.isAlwaysOn()).count();
        pubSending = true;
        pubError = null;
        int form = pubForm;
        ConfigLibrary.publish(title, pubDesc.text().trim(), config.exportCode(), enabled).thenAccept(reply -> mc().execute(() -> {
            if (form != pubForm) return;
            pubSending = false;
            if (reply.ok()) {
                pubCode = reply.value();
                // The code goes straight to the clipboard, which is why the success view says
                // "Code copied".
                mc().keyboardHandler.setClipboard(pubCode);
                // The success view is a different layout, so its panel reopens from small.
                born = c.time();
            } else pubError = reply.error();
        }));
    }

    /**
     * Paste in the library. With the detail view open the clipboard goes into the
     * comment box; otherwise a pasted config code is loaded, and anything else becomes
     * a search.
     */
    private void pasteInLibrary() {
        String clip = mc().keyboardHandler.getClipboard();
        // A missing or blank clipboard is ignored.
        if (clip == null || clip.isBlank()) return;
        String code = clip.trim();
        // In the detail view the trimmed clipboard text is typed into the comment box and never
        // treated as a code.
        if (libOpen != null) {
            libComment.type(code);
            return;
        }
        // Text that looks like a config code and is under 20000 characters is imported; anything
        // longer, or anything else, becomes a search.
        if (ConfigManager.looksLikeCode(code) && code.length() < 20000) {
            String previous = config.exportCode();
            ConfigManager.ImportResult result = config.importCode(code);
            if (!result.ok()) {
                libStatus = result.error();
                return;
            }
            undoCode = previous;
            importDone = "Loaded " + result.modules() + (result.modules() == 1 ? " module" : " modules")
                    + " from the pasted code. Undo puts your previous setup back.";
            born = c.time();
            return;
        }
        libQuery.clear();
        libQuery.type(code);
        // Backdating the change by a second puts it past the 0.35 s debounce, so the next frame
        // searches.
        libQueryChanged = c.time() - 1; // search right away
    }

    /** Opens the sort dropdown. */
    public void showSorts() {
        libSortOpen = true;
    }

    /** Applies a sort chosen from the dropdown. */
    public void sortBy(String sort) {
        libSort = sort;
        libSortOpen = false;
        refreshLibrary(false);
    }

    /** Opens the config with the given code, when it is already in the list. */
    public void openByCode(String code) {
        // This iterates over a copy of the list. With duplicate codes, each match opens in turn
        // and the last one stays open.
        for (ConfigEntry entry : new ArrayList<>(libItems)) {
            if (entry.hasCode(code)) openConfig(entry);
        }
    }

    /** Opens the publish form with a title and an optional description filled in. */
    public void fillPublish(String title, String description) {
        // The form is reset first, so filling never mixes with an earlier attempt; focus moves to
        // the description only when one is given.
        openPublish();
        pubTitle.type(title);
        if (description != null) {
            pubDesc.type(description);
            pubOnDesc = true;
        }
    }

    /** Submits whatever the form holds, as the publish button does. */
    public void publishNow() {
        submitPublish();
    }

    private void drawLoaded() {
        float ease = popupEase();
        c.scrim(ease, 0x99);
        float w = 268;
        List<String> lines = c.wrap(importDone, w - 28, 8.5f);
        // Header 30, 10.5 per line and 34 for the buttons: three lines give a panel 95.5 high.
        float h = 30 + lines.size() * 10.5f + 34;
        float x = (c.designW() - w) / 2;
        float y = (c.designH() - h) / 2 + (1 - ease) * 8;
        // Panel alpha rises from 0.58 at the start of the ease to 0.97 when it settles.
        c.goldPanel(x, y, w, h, 0.97f * (0.6f + 0.4f * ease));
        c.icon(Icons.Icon.CHECK, x + 18, y + 16, 10, 0xFF7CE38B);
        c.text("Config loaded", x + 28, y + 16, 11.5f, Ui.white(ease), Fonts.SEMIBOLD);
        float ty = y + 34;
        for (String line : lines) {
            // The ease scales the alpha byte: 0 at the start, 200 when fully open.
            c.text(line, x + 14, ty, 8.5f, (Math.round(200 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
            ty += 10.5f;
        }

        float actionY = y + h - 22;
        c.confirmButton(x + w - 14 - 60, actionY, 60, "Done", 0x40E9B949, () -> {
            importDone = null;
            mode = Mode.NONE;
        });
        c.confirmButton(x + w - 14 - 60 - 66, actionY, 60, "Undo", 0x26FFFFFF, () -> {
            // Undo applies once: undoCode is cleared, so a second undo cannot restore an older
            // setup.
            if (undoCode != null) {
                config.importCode(undoCode);
                undoCode = null;
            }
            importDone = null;
            mode = Mode.NONE;
        });
        // Back to the library without a new browse, so the list, query and scroll are as they
        // were.
        c.confirmButton(x + 14, actionY, 70, "Library", 0x1AFFFFFF, () -> {
            importDone = null;
            mode = Mode.LIBRARY;
            born = c.time();
        });
    }

    private void drawPublish() {
        float ease = popupEase();
        c.scrim(ease, 0x99);
        float w = 300;
        float x = (c.designW() - w) / 2;

        if (pubCode != null) {
            float h = 116;
            float y = (c.designH() - h) / 2 + (1 - ease) * 8;
            c.goldPanel(x, y, w, h, 0.97f * (0.6f + 0.4f * ease));
            c.icon(Icons.Icon.CHECK, x + 18, y + 16, 10, 0xFF7CE38B);
            c.text("Published", x + 28, y + 16, 11.5f, Ui.white(ease), Fonts.SEMIBOLD);

            String copied = "Code copied";
            c.text(copied, x + w - 14 - c.tw(copied, Fonts.MEDIUM, 8), y + 16.5f, 8, (Math.round(230 * ease) << 24) | 0x7CE38B, Fonts.MEDIUM);

            // The code is large, since it is what the player shares.
            c.overlayFill(x + w / 2 - 60, y + 32, 120, 34, 9, 0x73000000, 0);
            c.text(pubCode, x + w / 2 - c.tw(pubCode, Fonts.SEMIBOLD, 18) / 2, y + 49, 18, 0xFFFFE3A1, Fonts.SEMIBOLD);

            float ty = y + 78;
            for (String line : c.wrap("Anyone can find it in the config library by its title or by this code.", w - 28, 8.5f)) {
                c.text(line, x + 14, ty, 8.5f, (Math.round(200 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
                ty += 10.5f;
            }
            c.confirmButton(x + w - 14 - 60, y + h - 22, 60, "Done", 0x40E9B949, () -> mode = Mode.NONE);
            c.confirmButton(x + w - 14 - 60 - 82, y + h - 22, 76, "Copy again", 0x26FFFFFF, () -> {
                mc().keyboardHandler.setClipboard(pubCode);
                // Starting 0.12 s in puts popupEase at t ≈ 0.43, about 0.81, so the panel gives a
                // small visible settle instead of a full reopen.
                born = c.time() - 0.12; // replay the tail of the panel ease so the copy shows
            });
            return;
        }

        float descH = 60;
        // 82 for the header and title field, 60 for the description, 12 spacing, 12 more when an
        // error shows, 40 for the footer: 194, or 206 with an error.
        float h = 82 + descH + 12 + (pubError != null ? 12 : 0) + 40;
        float y = (c.designH() - h) / 2 + (1 - ease) * 8;
        c.goldPanel(x, y, w, h, 0.97f * (0.6f + 0.4f * ease));
        c.icon(Icons.Icon.SHARE, x + 18, y + 16, 10, 0xFFFFD86A);
        c.text("Publish your config", x + 28, y + 16, 11.5f, Ui.white(ease), Fonts.SEMIBOLD);

        // Title.
        float fy = y + 34;
        c.text("Title", x + 14, fy, 8, (Math.round(168 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
        // The "/ 48" must match the title field's 48-character limit.
        String count = pubTitle.length() + " / 48";
        c.text(count, x + w - 14 - c.tw(count, Fonts.MEDIUM, 7), fy, 7, (Math.round(128 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
        c.field(x + 12, fy + 7, w - 24, 20, pubTitle, "Crystal PvP, Anarchy travel, Legit\u2026", !pubOnDesc, ease, () -> pubOnDesc = false);

        float fy2 = fy + 41;
        c.text("Description", x + 14, fy2, 8, (Math.round(168 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
        // The "/ 500" must match the description field's 500-character limit.
        String dcount = pubDesc.length() + " / 500";
        c.text(dcount, x + w - 14 - c.tw(dcount, Fonts.MEDIUM, 7), fy2, 7, (Math.round(128 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
        c.field(x + 12, fy2 + 7, w - 24, descH, pubDesc, "What it is for, and anything people should know.", pubOnDesc, ease, () -> pubOnDesc = true);

        float ry = fy2 + 7 + descH + 10;
        if (pubError != null) {
            c.text(c.ellipsize(pubError, Fonts.MEDIUM, 8.5f, w - 28), x + 14, ry, 8.5f, (Math.round(240 * ease) << 24) | 0xFF6B6B, Fonts.MEDIUM);
        }
        c.text(c.ellipsize("Your modules and settings are published. Keybinds and image files stay on this computer.", Fonts.MEDIUM, 7, w - 28),
                x + 14, y + h - 32, 7, (Math.round(128 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);

        float actionY = y + h - 22;
        c.confirmButton(x + w - 14 - 70, actionY, 70, pubSending ? "Publishing\u2026" : "Publish", 0x40E9B949, this::submitPublish);
        c.confirmButton(x + 14, actionY, 56, "Cancel", 0x1AFFFFFF, () -> mode = Mode.NONE);
    }

    private void drawLibrary() {
        // The frame step is clamped to 0..0.1 s, so after a stall the eases advance at most a
        // tenth of a second instead of jumping.
        float dt = (float) Math.max(0, Math.min(0.1, c.time() - libAnimTime));
        libAnimTime = c.time();
        // Opening and closing ease the whole panel, so no list ever appears from
        // nothing and the scrim fades with it.
        boolean closing = libClosing >= 0;
        float ease;
        if (closing) {
            // The fade-out lasts 0.20 s and eases quadratically: halfway through, the panel is at
            // 0.25.
            float p = Math.min(1f, (float) (c.time() - libClosing) / 0.20f);
            // When the fade ends the popup closes and nothing is drawn that frame.
            if (p >= 1f) {
                libClosing = -1;
                mode = Mode.NONE;
                return;
            }
            float inv = 1f - p;
            ease = inv * inv;
        } else {
            ease = popupEase();
        }
        c.scrim(ease, 0x99);

        // A search runs 0.35 s after the last keystroke, so typing a word sends one request rather
        // than one per letter.
        if (libQueryChanged >= 0 && c.time() - libQueryChanged > 0.35) {
            libQueryChanged = -1;
            refreshLibrary(false);
        }

        // The panel keeps 15 units of margin each side and never grows past 460 by 330.
        float w = Math.min(c.designW() - 30, 460);
        float h = Math.min(c.designH() - 30, 330);
        float x = (c.designW() - w) / 2;
        float y = (c.designH() - h) / 2 + (1 - ease) * 8;
        c.goldPanel(x, y, w, h, closing ? 0.97f * ease : 0.97f * (0.6f + 0.4f * ease));
        boolean detail = libOpen != null;
        // Switching between list and detail restarts the view ease, which drives both the fade and
        // the slide.
        if (detail != libWasDetail) {
            libWasDetail = detail;
            libViewBorn = c.time();
        }
        float viewEase = easeOut((float) (c.time() - libViewBorn) / 0.26f);
        float outerAlpha = ui.alpha();
        // The view alpha multiplies into whatever alpha is already set and is put back after
        // drawing.
        ui.alpha(outerAlpha * (closing ? ease : 1f) * viewEase);
        // The views slide as they swap: the detail in from the right over a short
        // step, and back to the left on return.
        x += (1 - viewEase) * (detail ? 14 : -14);
        if (detail) drawLibraryDetail(x, y, w, h, ease, dt);
        else drawLibraryList(x, y, w, h, ease, dt);
        ui.alpha(outerAlpha);
        if (closing) c.hit(-10000, -10000, 20000, 20000, (b, mx, my) -> null); // swallow clicks while fading out
    }

    private void drawLibraryList(float x, float y, float w, float h, float ease, float dt) {
        c.icon(Icons.Icon.PACKAGE, x + 18, y + 16, 10, 0xFFFFD86A);
        c.text("Config library", x + 28, y + 16, 11.5f, Ui.white(ease), Fonts.SEMIBOLD);
        c.confirmButton(x + w - 14 - 96, y + 9, 96, "Publish yours", 0x40E9B949, this::openPublish);

        // ── Search row ─────────────────────────────────────────────────
        float sy = y + 30;
        // An unknown sort key falls back to the first label.
        String sortLabel = SORTS[0][1];
        float sortsW = 0;
        for (String[] s : SORTS) {
            // The button is as wide as the widest label plus 28 for padding and the arrow, so it
            // never resizes when the sort changes.
            sortsW = Math.max(sortsW, c.tw(s[1], Fonts.MEDIUM, 8));
            if (s[0].equals(libSort)) sortLabel = s[1];
        }
        sortsW += 28;
        float mineW = c.tw("Mine", Fonts.MEDIUM, 8) + 16;
        // The search field takes what is left after the margins, the sort button, the Mine toggle
        // and their 4 and 6 gaps, so the row ends exactly at the panel's right margin.
        float fieldW = w - 24 - sortsW - 4 - mineW - 6;
        c.field(x + 12, sy, fieldW, 18, libQuery, "Search by title, author or code", true, ease, null);

        float sortX = x + 12 + fieldW + 6;
        float dropX = sortX;
        float dropY = sy + 21;
        boolean sortHover = c.hovered(sortX, sy + 1, sortsW, 16);
        float sortHoverEase = c.hoverEase("libsort", sortHover);
        int sortFill = libSortOpen ? 0x40FFFFFF : (Math.round(26 + 48 * sortHoverEase) << 24) | 0xFFFFFF;
        c.overlayFill(sortX, sy + 1, sortsW, 16, 8, sortFill, 0);
        c.text(sortLabel, sortX + 8, sy + 9, 8, 0xFFFFFFFF, Fonts.MEDIUM);
        c.triangle(sortX + sortsW - 9, sy + 9);
        c.hit(sortX, sy + 1, sortsW, 16, (b, mx, my) -> {
            libSortOpen = !libSortOpen;
            return null;
        });

        // Mine: only your own configs, on or off.
        float mineX = sortX + sortsW + 4;
        boolean mineHover = c.hovered(mineX, sy + 1, mineW, 16);
        float mh = c.hoverEase("libsortmine", mineHover);
        float mineOn = c.hoverEase("libmineon", libMine);
        // Blend from the hover pill toward the tinted selection, so the toggle fades
        // on instead of snapping the colour when it turns on.
        int mineFill = Ui.lerpColor((Math.round(26 + 48 * mh) << 24) | 0xFFFFFF, 0x60000000 | Theme.rgb(0xFFE9B949), mineOn);
        c.overlayFill(mineX, sy + 1, mineW, 16, 8, mineFill, 0);
        c.text("Mine", mineX + 8, sy + 9, 8, Ui.lerpColor(0xCCFFFFFF, 0xFFFFFFFF, mineOn), Fonts.MEDIUM);
        // Turning Mine on or off starts a fresh browse from page zero and shuts the sort dropdown.
        c.hit(mineX, sy + 1, mineW, 16, (b, mx, my) -> {
            libMine = !libMine;
            libSortOpen = false;
            refreshLibrary(false);
            return null;
        });

        // ── List ───────────────────────────────────────────────────────
        float listTop = sy + 24;
        // The sort options drop below their button, pushing the list down.
        libSortEase = approach(libSortEase, libSortOpen ? 1 : 0, 18, dt);
        if (libSortEase > 0.01f) {
            float e = easeOut(libSortEase);
            // Fully open, the dropdown is 5 × 12 + 4 = 64 high, and the list moves down that plus
            // 4.
            float dropH = (SORTS.length * 12 + 4) * e;
            drawLibrarySorts(dropX, dropY, sortsW, dropH, e);
            listTop += dropH + 4 * e;
        }
        float listBottom = y + h - 30;
        float listLeft = x + 12;
        float listRight = x + w - 12;
        float rowH = 44, rowGap = 4;
        // The extra 24 is the Show more row, 20 high with a 4 gap, present only when the server
        // says there is more.
        float contentH = libItems.size() * (rowH + rowGap) + (libMore ? 24 : 0);
        // For example, ten rows at 48 each plus the 24 come to 504; in a 250 high list the scroll
        // stops at 254.
        float maxScroll = Math.max(0, contentH - (listBottom - listTop));
        // The wheel target is clamped every frame, so a shorter list after a new browse cannot
        // leave it past the end.
        libScroll = Math.max(0, Math.min(libScroll, maxScroll));
        // Ease the rendered scroll toward the target instead of snapping, so the
        // wheel glides.
        libScrollShown = Math.max(0, Math.min(approach(libScrollShown, libScroll, 16, dt), maxScroll));
        c.clip(listLeft, listTop, listRight, listBottom);
        float ry = listTop - libScrollShown;
        for (ConfigEntry entry : libItems) {
            // Only rows that overlap the visible band are drawn.
            if (ry + rowH >= listTop && ry <= listBottom) drawLibraryRow(entry, listLeft, ry, listRight - listLeft, rowH, ease);
            ry += rowH + rowGap;
        }
        if (libMore) {
            String more = libLoading ? "Loading\u2026" : "Show more";
            boolean moreHover = c.hovered(listLeft, ry, listRight - listLeft, 20);
            c.rect(listLeft, ry, listRight - listLeft, 20, (Math.round(24 + 24 * c.hoverEase("libmore", moreHover)) << 24) | 0xFFFFFF);
            c.text(more, (listLeft + listRight) / 2 - c.tw(more, Fonts.MEDIUM, 8.5f) / 2, ry + 10, 8.5f, 0xCCFFFFFF, Fonts.MEDIUM);
            c.hit(listLeft, ry, listRight - listLeft, 20, (b, mx, my) -> {
                // While a page is loading the button does nothing, so the same page is never asked
                // for twice.
                if (!libLoading) refreshLibrary(true);
                return null;
            });
        }
        c.unclip();
        if (libItems.isEmpty()) {
            // The first match wins: an error, then loading, then the Mine, empty-query and
            // no-match messages.
            String message = libError != null ? libError
                    : libLoading ? "Loading the library\u2026"
                    : libMine ? "You have not published a config yet."
                    : libQuery.isEmpty() ? "Nothing here yet. Be the first to publish one."
                    : "No configs match that search.";
            message = c.ellipsize(message, Fonts.MEDIUM, 8.5f, listRight - listLeft - 20);
            c.text(message, (listLeft + listRight) / 2 - c.tw(message, Fonts.MEDIUM, 8.5f) / 2,
                    (listTop + listBottom) / 2, 8.5f, libError != null ? 0xF0FF6B6B : 0xA8FFFFFF, Fonts.MEDIUM);
        }

        float actionY = y + h - 22;
        c.confirmButton(x + w - 14 - 60, actionY, 60, "Close", 0x26FFFFFF, this::closeLibrary);
        c.confirmButton(x + 14, actionY, 70, "Paste code", 0x1AFFFFFF, this::pasteInLibrary);
        // With an empty list the error is already shown in the middle, so the footer shows it only
        // when rows are present.
        String status = libStatus != null ? libStatus : libItems.isEmpty() ? null : libError;
        if (status != null) c.text(c.ellipsize(status, Fonts.MEDIUM, 8, w - 180), x + 92, actionY + 7.5f, 8, 0xF0FF6B6B, Fonts.MEDIUM);
    }

    /** The sort options dropdown, fused under the sort button. */
    private void drawLibrarySorts(float x, float y, float w, float h, float ease) {
        float rowH = 12;
        c.overlayFill(x, y, w, h, 7, (Math.round(48 * ease) << 24) | 0xFFFFFF, 0);
        float saved = ui.alpha();
        ui.alpha(saved * ease);
        for (int i = 0; i < SORTS.length; i++) {
            String key = SORTS[i][0];
            float oy = y + 2 + i * rowH;
            // Options that do not yet fit the opening dropdown are skipped, so they appear one by
            // one as it grows; the 0.5 absorbs rounding.
            if (oy + rowH > y + h + 0.5f) break;
            boolean active = key.equals(libSort);
            boolean hover = c.hovered(x + 2, oy, w - 4, rowH);
            float ah = c.hoverEase(SORTS[i], hover);
            if (active || ah > 0.02f) {
                c.overlayFill(x + 2, oy, w - 4, rowH, 6,
                        active ? (0x60000000 | Theme.rgb(0xFFE9B949)) : (Math.round(40 * ah) << 24) | 0xFFFFFF, 0);
            }
            c.text(SORTS[i][1], x + 8, oy + rowH / 2, 8, active ? 0xFFFFFFFF : 0xC8FFFFFF, Fonts.MEDIUM);
            c.hit(x + 2, oy, w - 4, rowH, (b, mx, my) -> {
                libSort = key;
                libSortOpen = false;
                refreshLibrary(false);
                return null;
            });
        }
        ui.alpha(saved);
    }

    private void drawLibraryRow(ConfigEntry entry, float x, float y, float w, float h, float ease) {
        // A fresh row settles in with a small rise, so a loaded page flows in
        // together instead of popping.
        Double born = libRowBorn.get(entry.code());
        // A row without a birth is drawn fully; a row whose staggered birth is still ahead clamps
        // to zero and stays hidden until its turn.
        float life = born == null ? 1 : easeOut((float) (c.time() - born) / 0.32f);
        float saved = ui.alpha();
        if (life < 1) {
            ui.alpha(saved * life);
            y += (1 - life) * 8;
        }
        drawLibraryRowContent(entry, x, y, w, h, ease);
        ui.alpha(saved);
    }

    private void drawLibraryRowContent(ConfigEntry entry, float x, float y, float w, float h, float ease) {
        boolean hover = c.hovered(x, y, w, h);
        float ah = c.hoverEase(entry.code(), hover);
        c.rect(x, y, w, h, (Math.round(34 + 34 * ah) << 24) | 0xFFFFFF);
        c.rect(x, y, 2, h, (Math.round(96 + 159 * ah) << 24) | Theme.rgb(0xFFE9B949));
        // The click area stops 36 short of the right edge, so clicks on the vote column never open
        // the config.
        c.hit(x, y, w - 36, h, (b, mx, my) -> {
            openConfig(entry);
            return null;
        });

        float vx = x + w - 20;
        float cx = x + 10;
        float maxW = w - 36 - 24;
        // The title leaves room for the code beside it and the text leaves room for
        // the votes, so a long title is cut rather than painted over the controls.
        String title = c.ellipsize(entry.title(), Fonts.SEMIBOLD, 9.5f, maxW - 50);
        c.text(title, cx, y + 11, 9.5f, Ui.white(ease), Fonts.SEMIBOLD);
        float chipX = cx + c.tw(title, Fonts.SEMIBOLD, 9.5f) + 7;
        c.text(entry.code(), chipX, y + 11.5f, 7.5f, 0xCCFFE3A1, Fonts.MEDIUM);

        String meta = "by " + entry.author()
                + "  \u00b7  " + entry.modules() + " modules"
                + "  \u00b7  " + entry.downloads() + " loads"
                + "  \u00b7  " + entry.comments() + " comments"
                + "  \u00b7  " + TimeAgo.of(entry.created())
                + (entry.mine() ? "  \u00b7  yours" : "");
        c.text(c.ellipsize(meta, Fonts.MEDIUM, 7.5f, maxW), cx, y + 23, 7.5f, 0x99FFFFFF, Fonts.MEDIUM);
        // Newlines are flattened so the description stays on the row's single line.
        String desc = entry.description().replace('\n', ' ');
        c.text(c.ellipsize(desc.isEmpty() ? "No description" : desc, Fonts.MEDIUM, 8, maxW), cx, y + 34, 8,
                desc.isEmpty() ? 0x66FFFFFF : 0xB8FFFFFF, Fonts.MEDIUM);

        drawVotes(entry, vx, y + h / 2);
    }

    /**
     * The vote column: up, the score, down. The score is green when positive, red when
     * negative and grey at zero, and the arrow you cast lights in its own colour.
     */
    private void drawVotes(ConfigEntry entry, float cx, float cy) {
        int mine = entry.vote();
        int score = entry.score();
        // A cast arrow keeps its colour; otherwise it brightens on hover. The hover boxes here are
        // the same ones that take the clicks below.
        int upColor = mine > 0 ? 0xFF7CE38B : c.hovered(cx - 9, cy - 19, 18, 13) ? 0xFFFFFFFF : 0x99FFFFFF;
        int downColor = mine < 0 ? 0xFFFF6B6B : c.hovered(cx - 9, cy + 6, 18, 13) ? 0xFFFFFFFF : 0x99FFFFFF;
        // The up arrow is the down chevron flipped, drawn only inside its own box.
        int upFade = c.fade(upColor);
        c.drawVisible(cx - 5, cy - 18, cx + 5, cy - 7,
                () -> Icons.drawFlipped(c.graphics(), Icons.Icon.CHEVRON_DOWN, ui.mapX(cx), ui.mapY(cy - 12.5f), 10 * c.k(), upFade));
        c.icon(Icons.Icon.CHEVRON_DOWN, cx, cy + 12.5f, 10, downColor);
        String n = String.valueOf(score);
        c.text(n, cx - c.tw(n, Fonts.SEMIBOLD, 8.5f) / 2, cy, 8.5f,
                score > 0 ? 0xFF7CE38B : score < 0 ? 0xFFFF6B6B : 0xDDFFFFFF, Fonts.SEMIBOLD);
        c.hit(cx - 9, cy - 19, 18, 13, (b, mx, my) -> {
            vote(entry, 1);
            return null;
        });
        c.hit(cx - 9, cy + 6, 18, 13, (b, mx, my) -> {
            vote(entry, -1);
            return null;
        });
    }

    /** Closes the library, fading it out rather than cutting. */
    private void closeLibrary() {
        // A second close during the fade does not restart it.
        if (libClosing < 0) {
            libClosing = c.time();
            libSortOpen = false;
        }
    }

    /** Frame-rate independent smoothing toward a target. */
    private static float approach(float value, float target, float rate, float dt) {
        // Each call closes a share 1 - e^(-rate·dt) of the gap: at rate 16 and 1/60 s about 23
        // percent, whatever the frame rate.
        float result = value + (target - value) * (1f - (float) Math.exp(-rate * dt));
        // Within 0.02 the value snaps to the target, so the ease settles instead of creeping
        // forever.
        return Math.abs(target - result) < 0.02f ? target : result;
    }

    /** Cubic ease-out of a progress clamped to 0..1. */
    private static float easeOut(float t) {
        // For example t = 0.5 gives 0.875.
        t = Math.max(0f, Math.min(1f, t));
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    private void drawLibraryDetail(float x, float y, float w, float h, float ease, float dt) {
        ConfigEntry entry = libOpen;
        boolean mine = entry.mine();
        // Back, the code to copy, and the votes, which you can cast here as well.
        c.icon(Icons.Icon.ARROW_LEFT, x + 18, y + 16, 10, c.hovered(x + 10, y + 8, 16, 16) ? 0xFFFFFFFF : 0xB0FFFFFF);
        c.hit(x + 10, y + 8, 16, 16, (b, mx, my) -> {
            libOpen = null;
            libStatus = null;
            return null;
        });

        float votesX = x + w - 22;
        String title = c.ellipsize(entry.title(), Fonts.SEMIBOLD, 11.5f, w - 150);
        c.text(title, x + 30, y + 16, 11.5f, Ui.white(ease), Fonts.SEMIBOLD);

        // The code, with a copy target, so sharing it is one click rather than a drag.
        String code = entry.code();
        float codeX = x + 30 + c.tw(title, Fonts.SEMIBOLD, 11.5f) + 8;
        float codeW = c.tw(code, Fonts.SEMIBOLD, 8.5f) + 8;
        boolean copyHover = c.hovered(codeX - 4, y + 9, codeW, 14);
        c.overlayFill(codeX - 4, y + 9, codeW, 14, 7, copyHover ? 0x50E9B949 : 0x30E9B949, 0);
        c.text(code, codeX, y + 16, 8.5f, 0xFFFFE3A1, Fonts.SEMIBOLD);
        if (copyHover) c.hover("libcode", "Copy the code", "Anyone can search the library for " + code + " to find this config.");
        c.hit(codeX - 4, y + 9, codeW, 14, (b, mx, my) -> {
            mc().keyboardHandler.setClipboard(code);
            if (TempleNzClient.notifications() != null) TempleNzClient.notifications().info("Code copied", code);
            return null;
        });

        drawVotes(entry, votesX, y + 22);

        String meta = "by " + entry.author()
                + "  \u00b7  " + entry.modules() + " modules"
                + "  \u00b7  " + entry.downloads() + " loads"
                + "  \u00b7  " + TimeAgo.of(entry.created());
        c.text(c.ellipsize(meta, Fonts.MEDIUM, 8, w - 80), x + 30, y + 30, 8, 0x99FFFFFF, Fonts.MEDIUM);

        // From here to the comment box the layout scrolls as one, so a long
        // description just pushes the comments down.
        float contentLeft = x + 14;
        float contentRight = x + w - 14;
        float viewTop = y + 44;
        // 44 is left above for the header and 56 below for the comment box and buttons.
        float viewBottom = y + h - 56;
        String desc = entry.description();
        List<String> descLines = c.wrap(desc.isEmpty() ? "No description." : desc,
                contentRight - contentLeft, 8.5f);

        List<ConfigComment> comments = entry.commentList();
        List<ConfigComment> shownComments = new ArrayList<>();
        List<List<String>> commentLines = new ArrayList<>();
        // 6 top padding, 10.5 per description line, 18 for the divider gaps and 12 for the comment
        // label; these must match the drawing below, or the scroll range will be wrong.
        float contentHeight = 6 + descLines.size() * 10.5f + 18 + 12;
        if (comments != null) {
            for (ConfigComment comment : comments) {
                // 16 less than the content width leaves 8 of padding each side of the comment
                // block.
                List<String> lines = c.wrap(comment.text(), contentRight - contentLeft - 16, 8f);
                shownComments.add(comment);
                commentLines.add(lines);
                // 22 per comment plus 10 per line, which is the drawn block of 18 plus 10 per line
                // and the 4 gap after it.
                contentHeight += 18 + lines.size() * 10 + 4;
            }
        }
        float maxScroll = Math.max(0, contentHeight - (viewBottom - viewTop));
        libDetailScroll = Math.max(0, Math.min(libDetailScroll, maxScroll));
        libDetailScrollShown = Math.max(0, Math.min(approach(libDetailScrollShown, libDetailScroll, 16, dt), maxScroll));

        c.clip(contentLeft, viewTop, contentRight, viewBottom);
        float ty = viewTop + 6 - libDetailScrollShown;
        for (String line : descLines) {
            c.text(line, contentLeft, ty, 8.5f, (Math.round(216 * ease) << 24) | 0xFFFFFF, Fonts.MEDIUM);
            ty += 10.5f;
        }
        float divY = ty + 8;
        c.rect(contentLeft, divY, contentRight - contentLeft, 1f / c.k(), 0x30FFFFFF);
        float hy = divY + 10;
        int count = entry.comments();
        // A null comment list means the full record has not arrived. The number comes from the
        // entry's count, not from the size of the list.
        String label = comments == null ? "Loading comments\u2026" : count + (count == 1 ? " comment" : " comments");
        c.text(label, contentLeft, hy, 8, 0xA8FFFFFF, Fonts.SEMIBOLD);
        float cy = hy + 12;
        for (int i = 0; i < shownComments.size(); i++) {
            ConfigComment comment = shownComments.get(i);
            List<String> lines = commentLines.get(i);
            float blockH = 14 + lines.size() * 10 + 4;
            c.rect(contentLeft, cy, contentRight - contentLeft, blockH, 0x16FFFFFF);
            String cAuthor = comment.author();
            c.text(cAuthor, contentLeft + 8, cy + 7, 8, 0xFFFFE3A1, Fonts.SEMIBOLD);
            c.text(TimeAgo.of(comment.created()), contentLeft + 8 + c.tw(cAuthor, Fonts.SEMIBOLD, 8) + 6, cy + 7, 7, 0x80FFFFFF, Fonts.MEDIUM);
            // The delete target shows only on the player's own comments.
            if (comment.mine()) {
                float tx = contentRight - 14;
                c.icon(Icons.Icon.TRASH, tx, cy + 7, 8,
                        c.hovered(tx - 6, cy + 1, 12, 12) ? 0xFFFF6B6B : 0x80FFFFFF);
                c.hit(tx - 6, cy + 1, 12, 12, (b, mx, my) -> {
                    deleteComment(entry, comment);
                    return null;
                });
            }
            float lineY = cy + 18;
            for (String line : lines) {
                c.text(line, contentLeft + 8, lineY, 8, 0xD0FFFFFF, Fonts.MEDIUM);
                lineY += 10;
            }
            cy += blockH + 4;
        }
        c.unclip();

        float boxY = y + h - 50;
        float sendW = 50;
        c.field(x + 12, boxY, w - 24 - sendW - 6, 20, libComment, "Write a comment", true, ease, null);
        c.confirmButton(x + w - 12 - sendW, boxY + 2.5f, sendW, "Send", 0x26FFFFFF, this::sendComment);

        float actionY = y + h - 22;
        c.confirmButton(x + w - 14 - 70, actionY, 70, libBusy ? "Loading\u2026" : "Load", 0x40E9B949, this::loadOpenConfig);
        c.confirmButton(x + w - 14 - 70 - 66, actionY, 60, "Back", 0x26FFFFFF, () -> {
            libOpen = null;
            libStatus = null;
        });
        if (mine) c.confirmButton(x + 14, actionY, 66, "Remove", 0x30FF6B6B, this::deleteOpenConfig);
        if (libStatus != null) {
            // The status moves right of the Remove button when that button is shown.
            float statusX = x + 14 + (mine ? 72 : 0);
            // The status is cut before it reaches the Back button.
            c.text(c.ellipsize(libStatus, Fonts.MEDIUM, 8, x + w - 14 - 136 - 8 - statusX), statusX, actionY + 7.5f, 8, 0xF0FF6B6B, Fonts.MEDIUM);
        }
    }

    /** 0 to 1, eased out, driving the open transition. */
    private float popupEase() {
        // The open ease lasts 0.28 s, cubic: halfway it is at 0.875.
        float t = Math.min(1f, (float) (c.time() - born) / 0.28f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Keys for the open popup. */
    public void key(int keyCode, boolean ctrl, boolean shift) {
        boolean enter = keyCode == 40 /*ENTER*/ || keyCode == 88 /*KP_ENTER*/;
        // While the done message shows, only Escape or Enter dismisses it; every other key is
        // swallowed.
        if (importDone != null) {
            if (keyCode == 41 /*ESCAPE*/ || enter) {
                importDone = null;
                mode = Mode.NONE;
            }
            return;
        }
        if (mode == Mode.PUBLISH) {
            TextInput f = pubOnDesc ? pubDesc : pubTitle;
            if (keyCode == 41) mode = Mode.NONE;
            else if (pubCode != null) {
                if (enter) mode = Mode.NONE;
            } else if (keyCode == 43 /*TAB*/) pubOnDesc = !pubOnDesc;
            else if (ctrl && keyCode == 25 /*V*/) {
                String clip = mc().keyboardHandler.getClipboard();
                if (clip != null) f.paste(clip);
            } else {
                TextInput.Result r = f.key(keyCode, ctrl);
                if (r == TextInput.Result.CHANGED) pubError = null;
                else if (r == TextInput.Result.IGNORED && enter) {
                    if (!pubOnDesc) pubOnDesc = true;
                    else if (shift) pubDesc.paste("\n");
                    else submitPublish();
                }
            }
            return;
        }
        // While fading out the library takes no keys.
        if (libClosing >= 0) return; // the fade-out holds the fields shut
        // Typing goes to the comment box in the detail view, the search otherwise.
        TextInput f = libOpen != null ? libComment : libQuery;
        if (keyCode == 41) {
            // Escape steps back rather than shutting the library from the detail view.
            if (libSortOpen) libSortOpen = false;
            else if (libOpen != null) {
                libOpen = null;
                libStatus = null;
            } else closeLibrary();
        } else if (ctrl && keyCode == 25) pasteInLibrary();
        else {
            TextInput.Result r = f.key(keyCode, ctrl);
            // Only edits to the search start the debounce; comment edits never trigger a browse.
            if (r == TextInput.Result.CHANGED && libOpen == null) libQueryChanged = c.time();
            else if (r == TextInput.Result.IGNORED && enter) {
                if (libOpen != null) sendComment();
                else {
                    // Enter searches at once and cancels the pending debounce so it does not fire
                    // a second time.
                    libQueryChanged = -1;
                    refreshLibrary(false);
                }
            }
        }
    }

    public void typed(String text) {
        // No typing while the done message is showing or the library is fading out.
        if (importDone != null || libClosing >= 0) return;
        if (mode == Mode.PUBLISH) {
            // The form takes no typing while sending or after success, so the published title
            // cannot seem to change.
            if (pubCode == null && !pubSending) {
                (pubOnDesc ? pubDesc : pubTitle).type(text);
                pubError = null;
            }
            return;
        }
        if (libOpen != null) {
            libComment.type(text);
            return;
        }
        libQuery.type(text);
        libQueryChanged = c.time();
    }
}
