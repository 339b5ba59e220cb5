/*
 * Replaces the game's title screen with a custom menu. It has a side column of menu rows with a
 * sliding highlight pill, a slide-in list of worlds or servers, a corner scene-swap button and
 * footer links. Each frame, extractRenderState starts the shared TitleCanvas, advances the springs
 * and draws the backdrop, column, list and corner. While drawing, each part registers its click
 * regions with the canvas through hit calls. mouseClicked later walks those regions from the end
 * of the list, so the region registered last takes the click first. The panel field records which
 * list is open, and shownPanel keeps it while the list slides shut. showcase drives the same paths
 * from text commands and prints what they reached.
 */
package nz.telnevio.client.gui;

import com.mojang.realmsclient.RealmsMainScreen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.compat.Platform;
import nz.telnevio.client.gui.title.ListPanel;
import nz.telnevio.client.gui.title.PanelContent;
import nz.telnevio.client.gui.title.ServerListPanel;
import nz.telnevio.client.gui.title.SongView;
import nz.telnevio.client.gui.title.TitleCanvas;
import nz.telnevio.client.gui.title.TitleMenu;
import nz.telnevio.client.gui.title.TitlePanel;
import nz.telnevio.client.gui.title.WorldListPanel;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.LogoMark;

public final class TempleTitleScreen extends TitleScreen {
    /**
     * Layout of the menu column in canvas units, which the frame transform multiplies by
     * canvas.s(). A click right of SIDE_X + SIDE_W (244 units) counts as outside the column and
     * can close the panel or reach the scene.
     */
    private static final float SIDE_X = 30.0F;
    private static final float SIDE_W = 214.0F;
    private static final float ROW_H = 30.0F;
    /**
     * Both invite targets are opened only through openLink, from the chip beside the wordmark and
     * from the partner button in the footer.
     */
    private static final String DISCORD_URL = "https://chat.example/invite/community";
    private static final String PARTNER_URL = "https://chat.example/invite/partner";
    /**
     * The logo mark is drawn this many units left of the wordmark x, so the mark and the greeting
     * line up visually.
     */
    private static final float MARK_INSET = 3.0F;

    /**
     * One canvas is shared by the menu, the list and both panel contents, so their labels and
     * click regions go into a single per-frame list that mouseClicked searches.
     */
    private final TitleCanvas canvas = new TitleCanvas();
    private final TitleMenu menu = new TitleMenu(canvas);
    private final SongView song = SongView.NONE;
    private final ListPanel list = new ListPanel(canvas);
    private final ServerListPanel serverList = new ServerListPanel(canvas, this);
    private final WorldListPanel worldList = new WorldListPanel(canvas, this);
    /**
     * pill is the highlight's y, pillW its width, pillShow its visibility from 0 to 1, and
     * panelOpen the list's open amount. All four are advanced once per frame in
     * extractRenderState.
     */
    private final Spring pill = new Spring(0.0, 320.0, 26.0);
    private final Spring pillW = new Spring(0.0, 320.0, 28.0);
    private final Spring pillShow = new Spring(0.0, 260.0, 22.0);
    private final Spring panelOpen = new Spring(0.0, 200.0, 22.0);
    /**
     * panel is the panel the user asked for. shownPanel keeps the last open one, so the list can
     * still draw its contents while panelOpen falls back to 0.
     */
    private TitlePanel panel = TitlePanel.NONE;
    private TitlePanel shownPanel = TitlePanel.NONE;
    /**
     * Eased highlight level for each of the first eight menu rows. Rows past the eighth switch
     * between 0 and 1 with no easing.
     */
    private final float[] lit = new float[8];
    /**
     * Mode seen on the previous frame. A change clears the row highlights and hides the pill.
     */
    private boolean orbit;

    public TempleTitleScreen() {
        super(false);
    }

    /**
     * Delegates to the client's shared Ui, so every draw call in this screen uses one renderer.
     */
    private nz.telnevio.client.render.Ui ui() {
        return nz.telnevio.client.TempleNzClient.ui();
    }

    private static boolean blackHole() {
        return false;
    }

    /**
     * SERVERS maps to the server list; every other value, NONE included, maps to the world list.
     */
    private PanelContent content(TitlePanel panel) {
        return panel == TitlePanel.SERVERS ? serverList : worldList;
    }

    @Override
    protected void init() {
        // init can run more than once for the same screen, so the rows are cleared first to keep
        // six rows rather than piling up duplicates.
        menu.items().clear();
        // The last argument ties a row to a panel. menu.active(panel) uses it to pick the row the
        // pill rests on; rows tied to NONE open other screens instead.
        menu.items().add(new TitleMenu.Item("Singleplayer", Icons.Icon.MOUNTAIN, () -> this.toggle(TitlePanel.WORLDS), TitlePanel.WORLDS));
        menu.items().add(new TitleMenu.Item("Multiplayer", Icons.Icon.GLOBE, () -> {
            // With multiplayer disallowed the row does nothing. Until the warning is skipped, the
            // safety screen opens with this screen as parent instead of the server panel.
            if (!this.minecraft.allowsMultiplayer()) return;
            if (!this.minecraft.options.skipMultiplayerWarning) {
                this.minecraft.gui.setScreen(new SafetyScreen(this));
                return;
            }
            this.toggle(TitlePanel.SERVERS);
        }, TitlePanel.SERVERS));
        menu.items().add(new TitleMenu.Item("Realms", Icons.Icon.SERVER, () -> this.minecraft.gui.setScreen(new RealmsMainScreen(this)), TitlePanel.NONE));
        menu.items().add(new TitleMenu.Item("Temple", Icons.Icon.SPARKLES, () -> nz.telnevio.client.TempleNzClient.openMenu(this), TitlePanel.NONE));
        menu.items().add(new TitleMenu.Item("Options", Icons.Icon.SETTINGS, () -> this.minecraft.gui.setScreen(nz.telnevio.client.compat.Screens.options(this, this.minecraft.options, false)), TitlePanel.NONE));
        menu.items().add(new TitleMenu.Item("Quit", Icons.Icon.LOG_OUT, () -> this.minecraft.stop(), TitlePanel.NONE));
        // If a panel was open when init ran again, its contents are reloaded so the list is not
        // left empty.
        if (panel != TitlePanel.NONE) {
            content(panel).load();
        }
    }

    @Override
    public void tick() { serverList.tick(); }

    @Override
    public void removed() {
        serverList.removed();
        worldList.close();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The backdrop is drawn by extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // begin must come first each frame, because s(), dt() and the mouse position read below
        // come from it.
        canvas.begin(mouseX, mouseY, this.width, this.height);
        float s = canvas.s();
        // The target comes from panel, so opening, closing or swapping only changes panel and the
        // spring eases the list in or out.
        panelOpen.target = panel == TitlePanel.NONE ? 0.0 : 1.0;
        // shownPanel follows panel while one is open but keeps its value after closing. It is
        // cleared further down once the list has nearly vanished.
        if (panel != TitlePanel.NONE) shownPanel = panel;
        // A single advance with this frame's dt moves all five springs, list scrolling included,
        // so they stay in step.
        Spring.advance(canvas.dt(), List.of(pill, pillW, pillShow, panelOpen, list.scrollSpring()));
        // panelOpenness is the open amount after clamping, and it fades and places the list.
        float panelOpenness = TitleCanvas.clamp((float) panelOpen.xf());
        // advance drives a cross-fade: near 0 only the side column draws, near 1 only the song
        // view draws, and between them the column's master alpha is 1 - advance.
        float advance = song.advance();
        boolean inBlackHole = blackHole();
        // Switching modes restarts the row highlights and hides the pill.
        if (inBlackHole != orbit) {
            orbit = inBlackHole;
            Arrays.fill(lit, 0.0F);
            pillShow.snap(0.0);
        }

        if (advance < 0.999F) {
            // The 3D scene receives the pointer and a draw request only when it is available.
            // Otherwise the flat fallback backdrop is drawn.
            if (!inBlackHole && nz.telnevio.client.render.title.TitleScene.get().available()) {
                nz.telnevio.client.render.title.TitleScene.get().pointer(mouseX, mouseY, this.width, this.height);
                nz.telnevio.client.render.title.TitleScene.get().request(0.62f, panelOpenness, 0f,
                        nz.telnevio.client.modules.client.MenuModule.sceneHighQuality());
            } else {
                // Fallback backdrop when the title scene is unavailable.
                nz.telnevio.client.render.MenuScene.draw(graphics, "", this.width, this.height);
            }
        }
        // The glass layer is placed before anything else is drawn.
        nz.telnevio.client.render.Ui ui = ui();
        ui.begin(graphics);
        ui.glassRenderer().placeLayer(graphics);
        // From here on, coordinates are in canvas units; for example, a window 854 pixels wide at
        // s = 2 gives w = 427.
        ui.transform(0f, 0f, s, s);
        float w = this.width / s;
        float h = this.height / s;

        if (advance < 0.999F) {
            // The master alpha fades the whole column for the cross-fade and is put back to 1
            // right after, so later layers are not dimmed.
            ui.master(1.0f - advance);
            // Soft dark wash behind the menu column.
            ui.shadow(-60f, -40f, SIDE_X + SIDE_W + 80f, h + 80f, 60f, 70f, 0x59000000);
            drawSide(ui, graphics, w, h);
            ui.master(1.0f);
        }
        if (advance > 0.001F) this.song.draw(ui, graphics, w, h, panelOpenness, advance, panel);

        // The list keeps drawing while it is more than 1% open. Below that, shownPanel is cleared
        // so the next open starts fresh.
        if (panelOpenness > 0.01F) {
            list.draw(ui, graphics, w, h, panelOpenness, content(shownPanel));
        } else {
            shownPanel = TitlePanel.NONE;
        }


        // The corner button is drawn after the list, so its click region is registered later and
        // wins over any overlap when clicks are matched.
        drawCorner(ui, graphics, w);

        // Full alpha is restored so the version label is not dimmed by whatever alpha the list
        // left set.
        ui.alpha(1f);

        String version = nz.telnevio.client.TempleNzClient.versionLabel();
        // The version label is right-aligned 8 units from the right and bottom edges: x = w - 8 -
        // text width.
        float vw = ui.textWidth(version, Fonts.MEDIUM, 6.5f);
        canvas.label(version, (w - 8f - vw), h - 8f, 6.5f, 0x80FFFFFF, Fonts.MEDIUM);

        // The transform is reset because the swap overlay fills the window in raw pixels.
        ui.resetTransform();
        drawSceneSwap(graphics);
    }

    /**
     * Starting far in the past means no fade plays on the first frames, and the true flag means no
     * swap is pending.
     */
    private double sceneSwapAt = -100.0;
    private boolean sceneSwapped = true;

    /**
     * The button shows as active, tinted with the accent colour, whenever the chosen theme is
     * anything other than "Default".
     */
    private void drawCorner(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float w) {
        // The scene button, 10 units in from the top-right corner.
        cornerButton(ui, graphics, w - 34f, 10f, 24f, Icons.Icon.MENU_STYLE, "scene", "Swap scene",
                !"Default".equals(nz.telnevio.client.modules.client.MenuModule.theme()), this::swapScene);
    }

    /**
     * Hover is tested in canvas units. glow and pressed are looked up by key, so each button
     * animates on its own. The action is wrapped in canvas.press so the press animation plays, and
     * the centre is stored under the key for the showcase "button" command.
     */
    private void cornerButton(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float x, float y, float size,
                              Icons.Icon icon, String key, String tooltip, boolean active, Runnable action) {
        float scale = canvas.s();
        boolean hov = canvas.mouseX() >= x && canvas.mouseX() <= x + size && canvas.mouseY() >= y && canvas.mouseY() <= y + size;
        float glow = canvas.glow(key, hov);
        float inset = canvas.pressed(key);
        // The accent's RGB is ORed into colours that already hold an alpha byte, giving tinted
        // fills with a fixed transparency.
        int ac = nz.telnevio.client.render.Theme.rgb(canvas.accent());
        // A press insets the button by inset on each side and reduces the radius by the same amount,
        // so it shrinks but stays round.
        ui.glass(x + inset, y + inset, size - 2 * inset, size - 2 * inset, size / 2f - inset);
        ui.fill(x + inset, y + inset, size - 2 * inset, size - 2 * inset, size / 2f - inset,
                active ? TitleCanvas.mix(0x2E000000 | ac, 0x55000000 | ac, glow)
                       : TitleCanvas.mix(0x24000000, 0x2EFFFFFF, glow));
        int color = active ? TitleCanvas.mix(0xFF000000 | ac, 0xFFFFFFFF, glow * 0.6F)
                           : TitleCanvas.mix(0xD9FFFFFF, 0xFFFFFFFF, glow);
        // Icons.draw works in window pixels, outside the ui transform, so the centre and the
        // 11-unit size are multiplied by the scale.
        Icons.draw(graphics, icon, (x + size / 2f) * scale, (y + size / 2f) * scale, 11f * scale,
                TitleCanvas.fade(color, ui.alpha()));
        if (glow > 0.02f) {
            float tw = ui().textWidth(tooltip, Fonts.MEDIUM, 8.5f);
            // The tooltip drops into place as it fades in: at glow 0.5 it sits 1.5 units above its
            // final spot.
            canvas.label(tooltip, x + size / 2f - tw / 2f, y + size + 9f + (1f - glow) * -3f, 8.5f,
                    TitleCanvas.fade(0xD9FFFFFF, glow), Fonts.MEDIUM);
        }
        canvas.hit(x, y, x + size, y + size, () -> canvas.press(key, action));
        canvas.buttonCentres().put(key, new float[]{x + size / 2f, y + size / 2f});
    }

    /**
     * Seconds to darken the screen and seconds to clear it again. Together they make up the 0.67 s
     * window checked in swapScene and drawSceneSwap.
     */
    private static final double SWAP_DOWN = 0.22;
    private static final double SWAP_UP = 0.45;

    /**
     * A click while a swap is still running is ignored. Otherwise the start time is recorded and
     * the swap is marked pending for drawSceneSwap.
     */
    private void swapScene() {
        if (canvas.time() - sceneSwapAt < 0.67) return;
        sceneSwapAt = canvas.time();
        sceneSwapped = false;
    }

    /**
     * The overlay darkens over 0.22 s, then on the first frame past that point performs the scene
     * swap once, guarded by sceneSwapped. It then clears over 0.45 s, so the change happens under
     * full cover. For example, t = 0.445 gives ease(0.5) of the way clear.
     */
    private void drawSceneSwap(GuiGraphicsExtractor graphics) {
        double t = canvas.time() - sceneSwapAt;
        if (t > 0.67) return;
        float alpha;
        if (t < SWAP_DOWN) {
            alpha = TitleCanvas.ease(TitleCanvas.clamp((float) (t / SWAP_DOWN)));
        } else {
            if (!sceneSwapped) {
                sceneSwapped = true;
                nz.telnevio.client.modules.client.MenuModule.swapScene();
            }
            alpha = 1f - TitleCanvas.ease(TitleCanvas.clamp((float) ((t - SWAP_DOWN) / SWAP_UP)));
        }
        // The 0–1 alpha becomes a byte in the top eight bits over a fixed near-black colour.
        int a = Math.round(alpha * 255f);
        graphics.fill(0, 0, this.width, this.height, (a << 24) | 0x05060A);
    }

    private void drawSide(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float w, float h) {
        float s = canvas.s();
        // The footer fades in over the first 0.9 s of canvas time; at 0.45 s it is half visible.
        float reveal = TitleCanvas.clamp((float) (canvas.time() / 0.9));
        float wordmarkX = SIDE_X;
        float headerY = 34f;
        float markSize = 22f * s;

        // The logo fades in from 0.05 s to 0.55 s and drops 6 units into place as it appears.
        float markA = TitleCanvas.ease(TitleCanvas.clamp((float) (canvas.time() - 0.05) / 0.5f));
        LogoMark.draw(graphics, (wordmarkX - MARK_INSET) * s, (headerY - 11f) * s + (1f - markA) * -6f * s, markSize, TitleCanvas.fade(0xFFFFFFFF, markA));

        ui.alpha(markA);
        canvas.label("Temple.nz", wordmarkX + 25f, headerY, 15f, 0xFFFFFFFF, Fonts.SEMIBOLD);
        // The chip starts 35 units past the wordmark x plus the text width. Since the text begins
        // at +25, that leaves a 10-unit gap after the text.
        discordChip(ui, graphics, wordmarkX + 35f + ui.textWidth("Temple.nz", Fonts.SEMIBOLD, 15f), headerY);

        // With no user, the greeting ends after the comma.
        String name = this.minecraft.getUser() == null ? "" : this.minecraft.getUser().getName();
        String welcome = "Welcome back, " + name;
        canvas.label(welcome, wordmarkX, headerY + 26f, 9f, 0x99FFFFFF, Fonts.MEDIUM);

        // Rows are centred vertically, but never start above the greeting.
        float top = Math.max(118f, h / 2f - menu.size() * ROW_H / 2f - 20f);
        // The last row under the cursor wins.
        int hovered = -1;
        // Rows are 34 units apart (ROW_H plus a 4-unit gap). For example, with h = 240 and six
        // rows the centred top would be 10, so the greeting floor of 118 applies.
        for (int i = 0; i < menu.size(); i++) {
            float itemY = top + i * (ROW_H + 4f);
            if (canvas.mouseX() >= SIDE_X - 8 && canvas.mouseX() <= SIDE_X + SIDE_W
                    && canvas.mouseY() >= itemY && canvas.mouseY() <= itemY + ROW_H) {
                hovered = i;
            }
        }
        menu.hover(hovered);
        int active = menu.active(panel);
        // The pill sits on the hovered row, otherwise on the open panel's row, and hides when
        // neither exists.
        int pillRow = hovered >= 0 ? hovered : active;

        pillShow.target = pillRow >= 0 ? 1.0 : 0.0;
        if (pillRow >= 0) {
            float targetY = top + pillRow * (ROW_H + 4f);
            // Pill width is 37 units for icon and padding, plus the label width, plus 16 units.
            float targetW = 37 + ui.textWidth(menu.get(pillRow).label(), Fonts.SEMIBOLD, 12.5f) + 16;
            // When the pill is almost hidden it jumps straight to the new row instead of sliding
            // in from where it last was.
            if (pillShow.x < 0.05) {
                pill.snap(targetY);
                pillW.snap(targetW);
            }
            pill.target = targetY;
            pillW.target = targetW;
        }
        float pillV = TitleCanvas.clamp((float) pillShow.xf());
        if (pillV > 0.01f) {
            float pillY = (float) pill.xf();
            // A floor of 30 units keeps the rounded pill from collapsing while its width spring
            // passes low values.
            float pillHW = Math.max(30f, (float) pillW.xf());
            ui.alpha(pillV);
            ui.glass(SIDE_X - 10f, pillY, pillHW, ROW_H, ROW_H / 2f);
            ui.fill(SIDE_X - 10f, pillY, pillHW, ROW_H, ROW_H / 2f, 0x59000000);
            ui.ring(SIDE_X - 10f, pillY, pillHW, ROW_H, ROW_H / 2f, 1f, 0x26FFFFFF);
            // The 3×14 accent bar at the row's left edge takes its alpha byte from pillV, so it
            // fades with the pill.
            ui.fill(SIDE_X - 4f, pillY + (ROW_H / 2f) - 7f, 3f, 14f, 1.5f,
                    Math.round(255f * pillV) << 24 | nz.telnevio.client.render.Theme.rgb(canvas.accent()));
            ui.alpha(1f);
        }

        for (int i = 0; i < menu.size(); i++) {
            TitleMenu.Item item = menu.get(i);
            float itemY = top + i * (ROW_H + 4f);
            // Rows slide in one after another.
            float slide = TitleCanvas.ease(TitleCanvas.clamp((float) (canvas.time() - 0.12 - i * 0.055) / 0.45f));
            float slideX = (1f - slide) * -26f;
            int motion;
            motion = i == hovered || i == active ? 1 : 0;
            boolean disabled = menu.disabled(item);
            float press = menu.press(i);
            // The assignment inside the ternary stores the eased value back into lit, so each
            // frame moves on from the last at rate 16 toward 1 when the row is hovered or active.
            float highlight = i < lit.length
                    ? lit[i] = canvas.approach(lit[i], motion != 0 ? 1f : 0f, 16f) : (motion != 0 ? 1f : 0f);
            // A lit row moves 5 units right. A press pulls it back by 2·press².
            float nudge = 5f * TitleCanvas.ease(highlight) - 2f * press * press;
            // Enabled labels range from alpha 199 to 255 with the highlight; a highlight of 0.5
            // gives 227.
            int labelColor = disabled ? 0x59FFFFFF
                    : (Math.round(199f + 56f * highlight) << 24) | 0x00FFFFFF;
            ui.alpha(slide);
            float textY = itemY + ROW_H / 2f;

            Icons.draw(graphics, item.icon(), (SIDE_X + 6.5f + slideX + nudge) * s, textY * s, 13f * s, TitleCanvas.fade(labelColor, slide));
            canvas.label(item.label(), SIDE_X + 22f + slideX + nudge, textY, 12.5f, labelColor, Fonts.SEMIBOLD);

            // Disabled rows register no click region, so clicks on them fall through.
            if (!disabled) menu.hit(i, SIDE_X - 10f, itemY, SIDE_X + SIDE_W, itemY + ROW_H);
        }

        // The footer links and credit line share the reveal fade-in.
        ui.alpha(reveal);
        float footerY = h - 44f;
        float linkX = 30f;
        String[] labels = {"Language", "Accessibility", "Credits"};
        Runnable[] actions = {
            () -> minecraft.gui.setScreen(new LanguageSelectScreen(this, this.minecraft.options, this.minecraft.getLanguageManager())),
            () -> minecraft.gui.setScreen(new AccessibilityOptionsScreen(this, this.minecraft.options)),
            () -> minecraft.gui.setScreen(new CreditsAndAttributionScreen(this))
        };
        for (int i = 0; i < labels.length; i++) {
            float lw = ui.textWidth(labels[i], Fonts.MEDIUM, 8.5f);
            boolean linkHovered = canvas.mouseX() >= linkX - 2 && canvas.mouseX() <= linkX + lw + 2
                    && canvas.mouseY() >= footerY - 6 && canvas.mouseY() <= footerY + 6;
            canvas.label(labels[i], linkX, footerY, 8.5f, linkHovered ? 0xF2FFFFFF : 0x80FFFFFF, Fonts.MEDIUM);
            canvas.hit(linkX - 2, footerY - 6, linkX + lw + 2, footerY + 6, actions[i]);
            // linkX holds the running x of the footer links. Each link starts 12 units after
            // the previous one ends.
            linkX += lw + 12f;
        }
        // The credit line shows the running game version next to the site name.
        String credit = "Minecraft " + SharedConstants.getCurrentVersion().name() + "  \u00b7  Temple.nz";
        canvas.label(credit, SIDE_X, h - 24f, 8f, 0x59FFFFFF, Fonts.MEDIUM);
        // The partner line starts 16 units after the credit text ends.
        float creditW = ui.textWidth(credit, Fonts.MEDIUM, 8f) + 16f;
        partnerLine(ui, graphics, SIDE_X + creditW, h - 24f);
        ui.alpha(1f);
    }

    private void drawOrbit(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float trackX1, float trackY1, float panelAlpha) {
        return;
    }

    /**
     * A rounded chip 18 units high and 29 units plus the text wide, centred on centerY. Like the
     * corner button, a press insets it on every side and reduces its radius by the same amount,
     * and its centre is stored for showcase clicks.
     */
    private void discordChip(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float x, float centerY) {
        float s = canvas.s();
        String text = "Discord";
        float chipH = 18f;
        float chipW = 29f + ui.textWidth(text, Fonts.SEMIBOLD, 9f);
        float y = centerY - chipH / 2f;
        boolean hovered = canvas.mouseX() >= x && canvas.mouseX() <= x + chipW
                && canvas.mouseY() >= y && canvas.mouseY() <= y + chipH;
        float glow = canvas.glow("link:discord", hovered);
        float inner = canvas.pressed("link:discord");
        ui.glass(x + inner, y + inner, chipW - 2 * inner, chipH - 2 * inner, chipH / 2f - inner);
        ui.fill(x + inner, y + inner, chipW - 2 * inner, chipH - 2 * inner, chipH / 2f - inner,
                TitleCanvas.mix(0x24000000, 0xB35865F2, glow));
        ui.ring(x + inner, y + inner, chipW - 2 * inner, chipH - 2 * inner, chipH / 2f - inner, 1f,
                TitleCanvas.mix(0x26FFFFFF, 0x4DFFFFFF, glow));
        int color = TitleCanvas.mix(0xE0FFFFFF, 0xFFFFFFFF, glow);
        Icons.draw(graphics, Icons.Icon.DISCORD, (x + 13f) * s, centerY * s, 11f * s, TitleCanvas.fade(color, ui.alpha()));
        canvas.label(text, x + 22f, centerY, 9f, color, Fonts.SEMIBOLD);
        canvas.hit(x, y, x + chipW, y + chipH, () -> canvas.press("link:discord", () -> openLink(DISCORD_URL)));
        canvas.buttonCentres().put("link:discord", new float[]{x + chipW / 2f, centerY});
    }

    private void partnerLine(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float x, float y) {
        float textW = ui.textWidth("Want this for Bedrock?", Fonts.MEDIUM, 7f);
        canvas.label("Want this for Bedrock?", x, y, 7f, 0xB8FFFFFF, Fonts.MEDIUM);
        // textW holds the text width. The 13-unit button sits 6 units after the text and 6.5
        // units higher, so it is centred on the text line.
        partnerButton(ui, graphics, x + textW + 6f, y - 6.5f);
    }

    /**
     * A pill 13 units high whose width is the text width plus 7 units of padding on each side. It
     * is pressed, hit-tested and recorded under its own key in the same way as the chip.
     */
    private void partnerButton(nz.telnevio.client.render.Ui ui, GuiGraphicsExtractor graphics, float x, float y) {
        String s = "Check out our partner";
        float h = 13f;
        float w = 14f + ui.textWidth(s, Fonts.SEMIBOLD, 6.5f);
        boolean hovered = canvas.mouseX() >= x && canvas.mouseX() <= x + w
                && canvas.mouseY() >= y && canvas.mouseY() <= y + h;
        float glow = canvas.glow("link:partner", hovered);
        float inner = canvas.pressed("link:partner");
        ui.glass(x + inner, y + inner, w - 2 * inner, h - 2 * inner, h / 2f - inner);
        ui.fill(x + inner, y + inner, w - 2 * inner, h - 2 * inner, h / 2f - inner,
                TitleCanvas.mix(0x24000000, 0x2EFFFFFF, glow));
        ui.ring(x + inner, y + inner, w - 2 * inner, h - 2 * inner, h / 2f - inner, 1f,
                TitleCanvas.mix(0x26FFFFFF, 0x4DFFFFFF, glow));
        int color = TitleCanvas.mix(0xD9FFFFFF, 0xFFFFFFFF, glow);
        canvas.label(s, x + 7f, y + h / 2f, 6.5f, color, Fonts.SEMIBOLD);
        canvas.hit(x, y, x + w, y + h, () -> canvas.press("link:partner", () -> openLink(PARTNER_URL)));
        canvas.buttonCentres().put("link:partner", new float[]{x + w / 2f, y + h / 2f});
    }

    private float itemWidth(nz.telnevio.client.render.Ui ui, TitleMenu.Item it) {
        return 37 + ui.textWidth(it.label(), Fonts.SEMIBOLD, 12.5f) + 6;
    }

    /**
     * Choosing the open panel again closes it. Opening from nothing plays the open sound, but
     * swapping between panels does not. list.reset is told which case applies, and the new
     * contents are then loaded.
     */
    private void toggle(TitlePanel target) {
        if (panel == target) {
            closePanel();
            return;
        }
        boolean swapping = panel != TitlePanel.NONE;
        if (!swapping) nz.telnevio.client.audio.UiSounds.panel(true);
        panel = target;
        list.reset(swapping);
        content(target).load();
    }

    /**
     * The sound and state change happen only when a panel is open, so a second call does nothing.
     */
    private void closePanel() {
        if (panel != TitlePanel.NONE) {
            nz.telnevio.client.audio.UiSounds.panel(false);
            panel = TitlePanel.NONE;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only button 1 is matched against the canvas regions; other buttons go straight to the
        // parent class. Coordinates are divided by s to get canvas units.
        if (click.button() != 1) return super.mouseClicked(click, doubled);
        double mx = click.x() / canvas.s();
        double my = click.y() / canvas.s();
        List<TitleCanvas.Hit> hits = canvas.hits();
        // Regions are searched from the last registered, so later-drawn items win. Only the first
        // match runs, and it plays the soft sound only if its region asks for it.
        for (int i = hits.size() - 1; i >= 0; i--) {
            TitleCanvas.Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                if (h.sound()) nz.telnevio.client.audio.UiSounds.soft();
                h.action().run();
                return true;
            }
        }
        // A click right of the column that hit no region closes an open panel and is consumed.
        if (panel != TitlePanel.NONE && mx > SIDE_X + SIDE_W) {
            closePanel();
            return true;
        }
        // With no panel open, such a click goes to the scene only while the song view is less than
        // half shown.
        if (mx > SIDE_X + SIDE_W && song.shown() < 0.5F && !blackHole()) {
            if (nz.telnevio.client.render.title.TitleScene.get().available()) {
                nz.telnevio.client.render.title.TitleScene.get().press(click.x(), click.y(), this.width, this.height);
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        // Dragging with the button held pulls the title scene along with the pointer.
        if (click.button() == 1 && !blackHole() && nz.telnevio.client.render.title.TitleScene.get().available()) {
            nz.telnevio.client.render.title.TitleScene.get().drag(click.x(), click.y(), this.width, this.height);
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Releasing a held letter plays its note.
        if (click.button() == 1 && !blackHole() && nz.telnevio.client.render.title.TitleScene.get().available()) {
            // The held letter is read before release() is called. The note plays only when
            // release() returns true and a letter was held (index 0 or more).
            int held = nz.telnevio.client.render.title.TitleScene.get().pressedLetter();
            if (nz.telnevio.client.render.title.TitleScene.get().release() && held >= 0) {
                nz.telnevio.client.audio.UiSounds.note(held);
            }
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        // While a panel is open, the wheel scrolls the list and never reaches the parent class.
        if (panel != TitlePanel.NONE) {
            list.scrolled(v);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (panel != TitlePanel.NONE) {
            // Key code 41 closes the panel. Any other key goes to the list, which returns true
            // when it used the key.
            if (key == 41) {
                closePanel();
                return true;
            }
            if (list.key(key, content(panel))) return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Drives the title screen from a scripted command of the form {@code verb[:args]},
     * printing what each command reached.
     */
    public void showcase(String command) {
        // The verb is the text before the first colon. Commands with arguments read everything
        // after that colon, split on commas where needed.
        String verb = command.split(":")[0];
        switch (verb) {
            case "servers" -> {
                // Setting the option makes later Multiplayer clicks skip the safety screen. The
                // panel itself is opened directly with toggle.
                minecraft.options.skipMultiplayerWarning = true;
                toggle(TitlePanel.SERVERS);
            }
            case "worlds" -> {
                toggle(TitlePanel.WORLDS);
            }
            case "close" -> {
                closePanel();
            }
            case "select" -> {
                list.select(0);
            }
            case "jump" -> {
                nz.telnevio.client.render.title.TitleScene.get().jumpAll();
            }
            case "drag" -> {
                // drag:letter,x,y
                String[] parts = command.substring(command.indexOf(':') + 1).split(",");
                nz.telnevio.client.render.title.TitleScene.get().showcaseDrag(Integer.parseInt(parts[0]),
                        Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
            }
            case "drop" -> {
                nz.telnevio.client.render.title.TitleScene.get().release();
            }
            case "state" -> {
                System.out.println("TEMPLE_TITLE letters " + nz.telnevio.client.render.title.TitleScene.get().showcaseState());
            }
            case "click" -> {
                // click:x,y with both given as fractions of the window.
                String[] parts = command.substring(command.indexOf(':') + 1).split(",");
                showcaseClick(Double.parseDouble(parts[0]) * this.width,
                        Double.parseDouble(parts[1]) * this.height);
            }
            case "button" -> {
                // Clicks the centre a drawn button registered under this key.
                String target = command.substring(command.indexOf(':') + 1);
                float[] at = canvas.buttonCentres().get(target);
                System.out.println("TEMPLE_TITLE button " + target
                        + (at == null ? " not drawn" : " at " + at[0] + "," + at[1]));
                // Stored centres are in canvas units. They are multiplied by s here because
                // mouseClicked divides by s again; for example, s = 2 turns (100, 50) into (200,
                // 100) and back.
                if (at != null) showcaseClick(at[0] * canvas.s(), at[1] * canvas.s());
            }
            case "dblrow" -> {
                String address = command.substring(command.indexOf(':') + 1);
                // The address's index is looked up in the drawn row regions. A null result is
                // reported as not drawn, and no click is sent.
                int row = serverList.indexOf(address);
                TitleCanvas.Hit drawn = canvas.rowHits().get(row);
                System.out.println("TEMPLE_TITLE row " + address + " index " + row
                        + (drawn == null ? " not drawn" : ""));
                if (drawn != null) {
                    // The centre of the row's region is converted from canvas units to window
                    // pixels for showcaseClick.
                    double mx = (drawn.x0() + drawn.x1()) / 2.0F * canvas.s();
                    double my = (drawn.y0() + drawn.y1()) / 2.0F * canvas.s();
                    // Two separate clicks on the same row.
                    showcaseClick(mx, my);
                    showcaseClick(mx, my);
                }
            }
            case "tabout" -> {
                // Moves the pointer far off-screen.
                nz.telnevio.client.render.title.TitleScene.get().pointer(-32_000.0, -32_000.0, this.width, this.height);
            }
            // Both verbs move the pointer to a position given as fractions of the window; 0.5,0.25
            // on an 854×480 window gives 427,120. "sky" also clicks the scene there.
            case "sky", "hover" -> {
                String[] parts = command.substring(command.indexOf(':') + 1).split(",");
                double x = Double.parseDouble(parts[0]) * this.width;
                double y = Double.parseDouble(parts[1]) * this.height;
                nz.telnevio.client.render.title.TitleScene.get().pointer(x, y, this.width, this.height);
                if (command.startsWith("sky")) nz.telnevio.client.render.title.TitleScene.get().click(x, y, this.width, this.height);
            }
            default -> {
            }
        }
    }

    /**
     * Builds a button-1 event at window-pixel coordinates and sends it through the same press and
     * release handlers as real input.
     */
    private void showcaseClick(double x, double y) {
        MouseButtonEvent click = new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
        mouseClicked(click, false);
        mouseReleased(click);
        // Report which screen the click left open.
        System.out.println("TEMPLE_TITLE clicked " + Math.round(x) + "," + Math.round(y)
                + " -> " + minecraft.gui.screen().getClass().getSimpleName());
    }

    /**
     * Every outside link leaves the game through Platform.openUri.
     */
    private static void openLink(String url) { Platform.openUri(url); }
}
