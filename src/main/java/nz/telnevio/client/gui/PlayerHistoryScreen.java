/*
 * Draws a full-screen panel with a searchable list of every PlayerHistory record and a detail pane
 * for one selected record, which holds a player model, stats, remembered gear and action buttons.
 * Each frame extractRenderState rebuilds the whole layout. It clears the click targets, then the
 * list, the details and the buttons register rectangles with actions through hit, and mouseClicked
 * tests those rectangles from last to first. Typed characters fill the search buffer that filtered
 * reads every frame. The model is a client-side RemotePlayer while a level exists, or a
 * PlayerSkinWidget otherwise, and each is rebuilt only when the selected uuid changes.
 */
package nz.telnevio.client.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Input;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.PlayerHistory;
import nz.telnevio.client.util.PlayerHistory.Item;
import nz.telnevio.client.util.PlayerHistory.Record;
import nz.telnevio.client.util.PlayerHistory.Sighting;
import nz.telnevio.client.util.ServerKey;
import nz.telnevio.client.util.Waypoints;

/** Every player you have shared a world with: who they are, when you last saw them, and where. */
public final class PlayerHistoryScreen extends Screen {

    /**
     * Locale.ROOT keeps month abbreviations independent of the system language; the time zone is
     * applied where a date is formatted.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ROOT);

    private final Screen parent;
    /**
     * Raw search text, capped at 24 chars by charTyped; filtered lowercases and trims it on every
     * frame.
     */
    private final StringBuilder search = new StringBuilder();
    /**
     * One skin lookup per uuid for the life of this screen, shared by list faces, the puppet and
     * the skin widget.
     */
    private final Map<String, java.util.function.Supplier<PlayerSkin>> skins = new HashMap<>();
    /**
     * Parallel to hitActions: entry i here is the rectangle for action i there. Both are cleared
     * at the start of each frame and refilled in drawing order.
     */
    private final List<float[]> hitBoxes = new ArrayList<>();
    private final List<Runnable> hitActions = new ArrayList<>();

    /**
     * Compared by identity, both for the row highlight and for the check against
     * PlayerHistory.all().
     */
    private Record selected;
    /**
     * Scroll offset in pixels; mouseScrolled may push it out of range, and list clamps it on the
     * next frame.
     */
    private float scroll;
    private float scale = 1f;
    private double mouseX;
    private double mouseY;

    // The model of the offline player: the real animated puppet while a world is loaded, a bust of
    // their skin on the title screen where there is no level to spawn one in.
    private net.minecraft.client.player.RemotePlayer puppet;
    private String puppetFor;
    private net.minecraft.client.gui.components.PlayerSkinWidget skinWidget;
    private String widgetFor;
    /**
     * Left, top, right and bottom of the model well from the last details pass, used to route
     * clicks to the skin widget.
     */
    private float[] modelBox;

    public PlayerHistoryScreen(Screen parent) {
        super(Component.literal("Player history"));
        this.parent = parent;
    }

    @Override
    public void added() {
        Input.startTyping(this);
    }

    @Override
    public boolean isPauseScreen() {
        // The screen does not pause the game, so the world keeps running behind it.
        return false;
    }

    @Override
    public void onClose() {
        // Writes the history out before handing control back to the screen that opened this one.
        PlayerHistory.save();
        minecraft.gui.setScreen(parent);
    }

    /**
     * Keeps records whose name or any earlier name contains the query, ignoring case; an empty
     * query keeps all. A query of "  Ab " becomes "ab" and matches both "Abby" and a record with
     * "crab" among its otherNames.
     */
    private List<Record> filtered() {
        String query = search.toString().toLowerCase(Locale.ROOT).trim();
        List<Record> shown = new ArrayList<>();
        for (Record record : PlayerHistory.all()) {
            if (query.isEmpty() || record.name.toLowerCase(Locale.ROOT).contains(query)
                    || record.otherNames.stream().anyMatch(n -> n.toLowerCase(Locale.ROOT).contains(query))) {
                shown.add(record);
            }
        }
        // Newest first.
        shown.sort(Comparator.comparingLong((Record r) -> r.lastSeen).reversed());
        return shown;
    }

    private java.util.function.Supplier<PlayerSkin> skin(Record r) {
        // The lookup is created from r.profile() only on the first request for that uuid and
        // reused afterwards.
        return skins.computeIfAbsent(r.uuid, id -> minecraft.getSkinManager()
                .createLookup(r.profile(), false));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseXI, int mouseYI, float partialTick) {
        Ui ui = TempleNzClient.ui();
        // Without a Ui instance nothing is drawn and no hit boxes exist, so clicks find no
        // targets.
        if (ui == null) return;
        this.mouseX = mouseXI;
        this.mouseY = mouseYI;
        // Scale must be refreshed before any layout math below, since every size is multiplied by
        // it.
        scale = UiScale.factor();
        // Clearing first means clicks can only land on targets drawn in the latest frame.
        hitBoxes.clear();
        hitActions.clear();
        ui.begin(extractor);

        ui.glassRenderer().placeLayer(extractor);
        extractor.fill(0, 0, width, height, 0x99000000);

        float s = scale;
        // The panel is the smaller of the screen less a 24-unit margin and 720x420, both scaled.
        // With s = 1 and a width of 600, pw = 576 and px = 12.
        float pw = Math.min(width - 24 * s, 720 * s);
        float ph = Math.min(height - 24 * s, 420 * s);
        float px = (width - pw) / 2;
        float py = (height - ph) / 2;
        ui.glass(px, py, pw, ph, 16 * s);
        ui.fill(px, py, pw, ph, 16 * s, 0x66000000);

        Icons.draw(extractor, Icons.Icon.USER, px + 20 * s, py + 20 * s, 12 * s, 0xFF000000 | (Theme.primary() & 0x00FFFFFF));
        ui.textMiddle("Player history", px + 32 * s, py + 20 * s, 12 * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
        List<Record> shown = filtered();
        // Counts every record, not just the ones the search leaves visible.
        String count = PlayerHistory.all().size() + " players seen";
        // Right-aligned: x is the panel's right edge minus a 16-unit margin minus the text width.
        ui.textMiddle(count, px + pw - 16 * s - ui.textWidth(count, Fonts.MEDIUM, 8 * s), py + 20 * s,
                8 * s, 0x99FFFFFF, Fonts.MEDIUM);

        float listW = 200 * s;
        list(extractor, ui, shown, px + 10 * s, py + 36 * s, listW, ph - 46 * s);

        // Drop a forgotten selection; with none, the first person in the list is shown.
        if (selected != null && !PlayerHistory.all().contains(selected)) selected = null;
        // Falls back to the newest visible record. list has already run this frame, so that row
        // gets its highlight on the next one.
        if (selected == null && !shown.isEmpty()) selected = shown.getFirst();

        float detailsX = px + listW + 20 * s;
        if (selected != null) {
            // The details width is whatever is left of the panel right of the list, less a 12-unit
            // margin.
            details(extractor, ui, selected, detailsX, py + 36 * s, px + pw - 12 * s - detailsX,
                    ph - 48 * s, partialTick);
        } else {
            ui.textMiddle("Nobody yet: everyone you get near is remembered here.",
                    detailsX + 10 * s, py + ph / 2, 9 * s, 0x99FFFFFF, Fonts.MEDIUM);
        }
    }

    private void list(GuiGraphicsExtractor extractor, Ui ui, List<Record> shown,
                      float x, float y, float w, float h) {
        float s = scale;
        // Search box.
        float fh = 22 * s;
        ui.fill(x, y, w, fh, fh / 2, 0x33FFFFFF);
        Icons.draw(extractor, Icons.Icon.SEARCH, x + 12 * s, y + fh / 2, 9 * s, 0xB3FFFFFF);
        String prompt = search.isEmpty() ? "Search names" : search.toString();
        // The caret shows only while text exists, and is on for 500 ms and off for 500 ms as the
        // half-second count alternates.
        boolean blink = !search.isEmpty() && System.currentTimeMillis() / 500 % 2 != 1;
        ui.textMiddle(prompt + (blink ? "|" : ""), x + 22 * s, y + fh / 2, 8.5f * s,
                search.isEmpty() ? 0x80FFFFFF : 0xFFFFFFFF, Fonts.MEDIUM);

        float listY = y + fh + 6 * s;
        float rowH = 30 * s;
        // Overflow of the rows past the visible list area. Ten rows at 30 units make 300; with 200
        // visible, scroll may go up to 100. Fewer rows give a negative value, which clamps to 0.
        float content = shown.size() * rowH - (y + h - listY);
        scroll = Math.max(0, Math.min(Math.max(0, content), scroll));

        // Clips rows to the area under the search box, so scrolled rows never draw over it.
        extractor.enableScissor(Math.round(x), Math.round(listY), Math.round(x + w), Math.round(y + h));
        float ry = listY - scroll;
        long now = System.currentTimeMillis();
        for (Record r : shown) {
            // Rows below the bottom end the loop; rows entirely above the top are skipped but
            // still advance ry.
            if (ry > y + h) break;
            if (ry + rowH >= listY) {
                // The hover band is clipped to the visible list, so a half-hidden row cannot react
                // while the pointer is over the search box.
                boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= Math.max(ry, listY)
                        && mouseY <= Math.min(ry + rowH, y + h);
                boolean active = r == selected;
                if (active || hov) {
                    Draw2D.pixelRound(extractor, x, ry + 1, x + w, ry + rowH - 1, 7 * s,
                            active ? 0x33FFFFFF : 0x1AFFFFFF);
                }
                // The face is 20 units, rounded to whole pixels and centred vertically in the
                // 30-unit row.
                int head = Math.round(20 * s);
                net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(extractor,
                        skin(r).get(), Math.round(x + 6 * s), Math.round(ry + (rowH - head) / 2), head);

                ui.textMiddle(r.name, x + 32 * s, ry + 10 * s, 9 * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
                ui.textMiddle(ago(now - r.lastSeen) + "  ·  " + r.encounters + (r.encounters == 1 ? " time" : " times"),
                        x + 32 * s, ry + 21 * s, 7.5f * s, 0x99FFFFFF, Fonts.MEDIUM);

                // The click area uses the same clipped band as the hover; the lambda captures this
                // row's record.
                hit(x, Math.max(ry, listY), x + w, Math.min(ry + rowH, y + h), () -> selected = r);
            }
            ry += rowH;
        }
        extractor.disableScissor();
    }

    private void details(GuiGraphicsExtractor extractor, Ui ui, Record r,
                         float x, float y, float w, float h, float partialTick) {
        float s = scale;
        // The model well on the left, details on the right.
        float modelW = 130 * s;
        ui.fill(x, y, modelW, h, 12 * s, 0x33000000);
        // Recorded before the model draws, so mouseClicked sees the well from the latest frame.
        modelBox = new float[] {x, y, x + modelW, y + h};
        model(extractor, r, x, y, modelW, h, partialTick);

        float tx = x + modelW + 14 * s;
        float tw = w - modelW - 14 * s;
        float ty = y + 8 * s;
        ui.textMiddle(r.name, tx, ty + 6 * s, 14 * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
        if (!r.otherNames.isEmpty()) {
            // Earlier names follow the main name, offset by its measured width plus 8 units.
            ui.textMiddle("also " + String.join(", ", r.otherNames),
                    tx + ui.textWidth(r.name, Fonts.SEMIBOLD, 14 * s) + 8 * s, ty + 7 * s,
                    8 * s, 0x99FFFFFF, Fonts.MEDIUM);
        }
        float cy = ty + 22 * s;
        long now = System.currentTimeMillis();
        // With no sighting, "Last seen at" reads "unknown" and the waypoint button is left out.
        Sighting last = r.last();

        String[][] lines = {
                {"Last seen", ago(now - r.lastSeen) + "  ("
                        + DATE.format(Instant.ofEpochMilli(r.lastSeen).atZone(ZoneId.systemDefault())) + ")"},
                {"Last seen at", last == null ? "unknown" : StreamerMode.xyz(last.x, last.y, last.z)
                        + "  ·  " + dimName(last.dimension) + "  ·  "
                        + StreamerMode.serverAddress(serverName(last.server))},
                {"First seen", DATE.format(Instant.ofEpochMilli(r.firstSeen).atZone(ZoneId.systemDefault()))},
                {"Encounters", r.encounters + "  ·  " + duration(r.millisNear) + " near you  ·  closest "
                        + Math.round(r.closest) + " m"},
                {"Health", String.format(Locale.ROOT, "%.1f / %.0f", r.health + r.absorption, r.maxHealth)
                        + "  ·  ping " + r.ping + " ms" + (r.gameMode == null ? "" : "  ·  " + r.gameMode)},
                {"Totems popped", r.totemPops + "  ·  deaths seen " + r.deathsSeen},
                {"Servers", r.servers.stream().map(b -> StreamerMode.serverAddress(serverName(b)))
                        .reduce((a, b) -> a + ", " + b).orElse("-")},
                {"UUID", r.uuid},
        };
        // Labels take a fixed 80-unit column; values are shortened to fit the rest. Health shows
        // health plus absorption with one decimal, so 20 + 4 over 20 reads "24.0 / 20".
        for (String[] row : lines) {
            ui.textMiddle(row[0], tx, cy, 8 * s, 0x8CFFFFFF, Fonts.MEDIUM);
            ui.textMiddle(ellipsize(ui, row[1], tw - 80 * s), tx + 80 * s, cy, 8 * s, 0xF2FFFFFF, Fonts.MEDIUM);
            cy += 13 * s;
        }

        // Gear and held items.
        cy += 6 * s;
        ui.textMiddle("Gear when last seen", tx, cy, 8.5f * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
        cy += 9 * s;
        float slot = 22 * s;
        // Six tiles in the same order as the puppet's slots: head, chest, legs, feet, main hand,
        // off hand. Indexes 4 and up get an extra 8-unit gap. Missing gear entries draw empty
        // tiles.
        for (int i = 0; i < 6; i++) {
            Item item = i < r.gear.size() ? r.gear.get(i) : null;
            itemSlot(extractor, ui, item, tx + i * (slot + 4 * s) + (i >= 4 ? 8 * s : 0), cy, slot);
        }
        cy += slot + 10 * s;
        ui.textMiddle("Seen holding", tx, cy, 8.5f * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
        cy += 9 * s;
        // Tiles per row, at least 1. With tw = 300 and 26 units per tile that is 11, so at most 22
        // held items show.
        int perRow = Math.max(1, (int) (tw / (slot + 4 * s)));
        int shownHeld = Math.min(r.held.size(), perRow * 2);
        for (int i = 0; i < shownHeld; i++) {
            itemSlot(extractor, ui, r.held.get(i), tx + (i % perRow) * (slot + 4 * s),
                    cy + (i / perRow) * (slot + 4 * s), slot);
        }
        if (r.held.isEmpty()) {
            ui.textMiddle("nothing yet", tx, cy + slot / 2, 8 * s, 0x80FFFFFF, Fonts.MEDIUM);
        }

        // Actions, pinned to the bottom of the panel.
        float by = y + h - 22 * s;
        float bx = tx;
        // The waypoint button appears only when the last sighting's server key equals the current
        // one.
        boolean sameServer = last != null && last.server != null && last.server.equals(ServerKey.current());
        if (sameServer) {
            // button returns the x after itself, so Forget is placed to the right of the waypoint
            // button when that button is drawn.
            bx = button(extractor, ui, bx, by, "Waypoint at last seen", () -> {
                var wp = Waypoints.add(r.name + " last seen", last.x, last.y, last.z);
                if (wp != null) {
                    wp.dimension = last.dimension;
                    Waypoints.save();
                }
                nz.telnevio.client.modules.render.WaypointsModule.added(wp);
            });
        }
        button(extractor, ui, bx, by, "Forget", () -> {
            // Clearing the selection lets the next frame fall back to the first visible record.
            PlayerHistory.forget(r);
            selected = null;
        });
    }

    private void model(GuiGraphicsExtractor extractor, Record r, float x, float y, float w, float h, float partialTick) {
        if (minecraft.level != null) {
            // In a world: spawn a real player (client side only) and pose it like the inventory does.
            if (puppet == null || !r.uuid.equals(puppetFor) || puppet.level() != minecraft.level) {
                // Rebuilt when the record changes or the level instance differs from the one the
                // puppet was made in.
                var sk = skin(r);
                // The anonymous subclass returns the cached skin lookup instead of the player's
                // own skin.
                puppet = new net.minecraft.client.player.RemotePlayer(minecraft.level, r.profile()) {
                    @Override public PlayerSkin getSkin() { return sk.get(); }
                };
                puppetFor = r.uuid;
                // Keeps the low 16 bits of the uuid hash, giving ids from -1,000,000 down to
                // -1,065,535. A masked hash of 5 gives -1,000,005.
                puppet.setId(-1_000_000 - (r.uuid.hashCode() & 0xFFFF));
                EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                        EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
                for (int i = 0; i < slots.length; i++) {
                    // Gear index i goes to slots[i]; slots without a stored item are set to
                    // ItemStack.EMPTY.
                    puppet.setItemSlot(slots[i], i < r.gear.size() ? PlayerHistory.stack(r.gear.get(i)) : ItemStack.EMPTY);
                }
            }
            // Model size is the smaller of 42% of the width and 36% of the height. For 130 by 300
            // that is min(54.6, 108), rounded to 55.
            int size = Math.round(Math.min(w * 0.42f, h * 0.36f));
            net.minecraft.client.gui.screens.inventory.InventoryScreen.extractEntityInInventoryFollowsMouse(
                    extractor, Math.round(x), Math.round(y + 6 * scale), Math.round(x + w),
                    Math.round(y + h - 6 * scale), size, 0.0625f, (float) mouseX, (float) mouseY, puppet);
        } else {
            // Menu screens have no level, so a full player model cannot exist. The skin bust does.
            if (skinWidget == null || !r.uuid.equals(widgetFor)) {
                // Built only on a uuid change; position and size are reapplied each frame because
                // the layout follows the window.
                skinWidget = new net.minecraft.client.gui.components.PlayerSkinWidget(
                        Math.round(w), Math.round(h), minecraft.getEntityModels(), skin(r));
                widgetFor = r.uuid;
            }
            skinWidget.setPosition(Math.round(x), Math.round(y));
            skinWidget.setSize(Math.round(w), Math.round(h));
            skinWidget.extractRenderState(extractor, (int) mouseX, (int) mouseY, partialTick);
        }
    }

    /** One remembered item on a small tile; hover for its name, enchantments and durability. */
    private void itemSlot(GuiGraphicsExtractor extractor, Ui ui, Item item, float x, float y, float size) {
        float s = scale;
        Draw2D.pixelRound(extractor, x, y, x + size, y + size, 5 * s, 0x33FFFFFF);
        // The tile background is drawn first, so null items and empty stacks still show a frame.
        if (item == null) return;
        ItemStack stack = PlayerHistory.stack(item);
        if (stack.isEmpty()) return;
        var pose = extractor.pose();
        pose.pushMatrix();
        // The item is scaled by size / 20 with a 2-unit inset; at size 22 the factor is 1.1 and
        // the inset 2.2.
        float itemScale = size / 20f;
        pose.translate(x + 2 * itemScale, y + 2 * itemScale);
        pose.scale(itemScale, itemScale);
        extractor.item(stack, 0, 0);
        extractor.itemDecorations(minecraft.font, stack, 0, 0);
        pose.popMatrix();

        if (mouseX >= x && mouseY >= y && mouseX <= x + size && mouseY <= y + size) {
            java.util.List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(item.name + (item.count > 1 ? " x" + item.count : "")));
            // The § codes are Minecraft's legacy formatting: gray for enchantments, dark gray for
            // durability.
            for (String enchantment : item.enchantments) tip.add(Component.literal("§7" + enchantment));
            if (item.maxDamage > 0) {
                // Remaining durability is maxDamage minus damage; items with no maxDamage get no
                // line.
                tip.add(Component.literal("§8Durability " + (item.maxDamage - item.damage) + " / " + item.maxDamage));
            }
            extractor.setTooltipForNextFrame(minecraft.font, tip, java.util.Optional.empty(),
                    (int) mouseX, (int) mouseY);
        }
    }

    private float button(GuiGraphicsExtractor extractor, Ui ui, float x, float y, String text, Runnable action) {
        float s = scale;
        float h = 20 * s;
        // Width is the label width plus 10 units of padding on each side.
        float w = ui.textWidth(text, Fonts.SEMIBOLD, 8.5f * s) + 20 * s;
        boolean hov = mouseX >= x && mouseY >= y && mouseX <= x + w && mouseY <= y + h;
        ui.fill(x, y, w, h, h / 2, hov ? 0x40FFFFFF : 0x26FFFFFF);
        ui.textMiddle(text, x + 10 * s, y + h / 2, 8.5f * s, 0xFFFFFFFF, Fonts.SEMIBOLD);
        hit(x, y, x + w, y + h, action);
        // Returns where the next button should start: this button's right edge plus a 6-unit gap.
        return x + w + 6 * s;
    }

    private void hit(float x1, float y1, float x2, float y2, Runnable action) {
        hitBoxes.add(new float[] {x1, y1, x2, y2});
        hitActions.add(action);
    }

    /**
     * Measures with the same font and size as the detail values. Characters are dropped one at a
     * time until text plus "…" fits, but at least one character is kept.
     */
    private String ellipsize(Ui ui, String text, float maxW) {
        if (ui.textWidth(text, Fonts.MEDIUM, 8 * scale) <= maxW) return text;
        String cut = text;
        while (cut.length() > 1 && ui.textWidth(cut + "…", Fonts.MEDIUM, 8 * scale) > maxW) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "…";
    }

    /** The stored id is "mp_host" or "sp_world". */
    private static String serverName(String raw) {
        // A missing key reads as "-"; an unknown prefix is returned as is, and "sp_World" becomes
        // "singleplayer: World".
        if (raw == null) return "-";
        if (raw.startsWith("mp_")) return raw.substring(3);
        if (raw.startsWith("sp_")) return "singleplayer: " + raw.substring(3);
        return raw;
    }

    private static String dimName(String dim) {
        // Unknown dimension ids pass through unchanged.
        if (dim == null) return "?";
        return switch (dim) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            default -> dim;
        };
    }

    static String ago(long millis) {
        // Negative spans, such as a lastSeen in the future, count as zero. 90 minutes gives "1 h
        // ago"; hours are used up to 47, and 50 hours gives "2 days ago".
        long secs = Math.max(0, millis / 1000);
        if (secs < 60) return "just now";
        long mins = secs / 60;
        if (mins < 60) return mins + " min ago";
        long hours = mins / 60;
        if (hours < 48) return hours + " h ago";
        return hours / 24 + " days ago";
    }

    private static String duration(long millis) {
        // Whole minutes, rounded down; 125 minutes gives "2 h 05 min".
        long mins = millis / 60_000;
        if (mins < 1) return "under a minute";
        if (mins < 60) return mins + " min";
        return String.format(Locale.ROOT, "%d h %02d min", mins / 60, mins % 60);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Walks from the newest hit box back, so the target registered last wins wherever two
        // overlap.
        for (int i = hitBoxes.size() - 1; i >= 0; i--) {
            float[] b = hitBoxes.get(i);
            if (event.x() >= b[0] && event.y() >= b[1] && event.x() <= b[2] && event.y() <= b[3]) {
                hitActions.get(i).run();
                return true;
            }
        }
        // The model is a live widget out of a menu (drag to turn it); in a world the puppet just looks.
        if (skinWidget != null && minecraft.level == null && modelBox != null
                && event.x() >= modelBox[0] && event.x() <= modelBox[2]
                && event.y() >= modelBox[1] && event.y() <= modelBox[3]) {
            return skinWidget.mouseClicked(event, doubleClick);
        }
        // Clicks outside every target are still reported as handled.
        return true;
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
        // Drags go to the skin widget only while no level is loaded, so dragging can turn the bust
        // but not the puppet.
        if (skinWidget != null && minecraft.level == null) return skinWidget.mouseDragged(event, dx, dy);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double moveX, double moveY) {
        // Each wheel step moves 30 scaled pixels; list clamps the result on the next frame.
        scroll -= (float) (moveY * 30 * scale);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Key code 41 closes through onClose, so the history is saved on the way out.
        if (input.key() == 41) {
            onClose();
            return true;
        }
        // Key code 42 removes the last search character; with an empty search it falls through to
        // the default handling.
        if (input.key() == 42 && !search.isEmpty()) {
            search.setLength(search.length() - 1);
            scroll = 0;
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // The cap counts UTF-16 units, so a supplementary character uses two of the 24.
        if (input.isAllowedChatCharacter() && search.length() < 24) {
            search.append(input.codepointAsString());
            // Any change to the query resets scrolling to the top of the new result list.
            scroll = 0;
        }
        return true;
    }
}
