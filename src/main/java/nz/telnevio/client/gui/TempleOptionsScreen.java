/*
 * Draws a themed options card and sends clicks on its rows to the matching option page. Each frame
 * lays the card out again in design units: the scale is the Menu module's size over 0.65 times the
 * UI factor, and each row registers a click area on the canvas. mouseClicked divides the pointer
 * by the scale kept from the last frame, so it finds the areas as they were drawn. Each page opens
 * with this screen as its parent, while closing this screen goes back to the screen it was given.
 */
package nz.telnevio.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.audio.UiSounds;
import nz.telnevio.client.gui.widget.MenuCanvas;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.MenuScene;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;

/**
 * The options screen in the menus' look, opened in place of Minecraft's while the Menu module's
 * themed options are on: a glass card listing the option pages and the Temple.nz menu. Outside a
 * world the menu scene is its backdrop; in a world the game shows dimmed behind it.
 */
public final class TempleOptionsScreen extends Screen {
    /**
     * Each entry row's height and the card's width, in design units.
     */
    private static final float ROW = 24, W = 220;

    /**
     * One row of the card: its icon, its label and what a click on it runs.
     */
    private record Entry(Icons.Icon icon, String label, Runnable action) {
    }

    private final Screen back;
    private final boolean inWorld;
    private final Ui ui = TempleNzClient.ui();
    private final MenuCanvas canvas = new MenuCanvas(ui);
    private final List<Entry> entries;
    /**
     * The fade-in and the canvas clock count from this moment, when the screen is built.
     */
    private final long opened = System.nanoTime();
    /**
     * Kept from the last frame so mouseClicked maps pointer pixels the same way the frame did; it
     * stays 1 until the first frame.
     */
    private float scale = 1;

    public TempleOptionsScreen(Screen back, boolean inWorld) {
        super(Component.translatable("options.title"));
        this.back = back;
        this.inWorld = inWorld;
        entries = List.of(
                new Entry(Icons.Icon.MENU_STYLE, "Temple.nz", () -> TempleNzClient.openMenu(this)),
                // A subclass, so the swap that opened this screen lets Minecraft's own through.
                new Entry(Icons.Icon.SETTINGS, "Minecraft options",
                        () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options) { })),
                new Entry(Icons.Icon.GLOBE, "Language", () -> minecraft.gui.setScreen(
                        new LanguageSelectScreen(this, minecraft.options, minecraft.getLanguageManager()))),
                new Entry(Icons.Icon.EYE, "Accessibility",
                        () -> minecraft.gui.setScreen(new AccessibilityOptionsScreen(this, minecraft.options))),
                new Entry(Icons.Icon.INFO, "Credits",
                        () -> minecraft.gui.setScreen(new CreditsAndAttributionScreen(this))));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        String scene = MenuModule.theme();
        // In a world, with no scene, or with the Default scene, Minecraft's own background is
        // drawn; otherwise the scene is told where the pointer is before it draws.
        if (inWorld || scene == null || "Default".equals(scene)) {
            super.extractBackground(graphics, mouseX, mouseY, a);
        } else {
            MenuScene.pointer(mouseX, mouseY);
            MenuScene.draw(graphics, scene, graphics.guiWidth(), graphics.guiHeight());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        extractBackground(graphics, mouseX, mouseY, a);
        double time = (System.nanoTime() - opened) / 1e9;
        // The menus' scale, 0.65 being the normal size.
        MenuModule menu = TempleNzClient.module(MenuModule.class);
        // A menu scale of 0.78 with a factor of 1 gives 1.2; with no Menu module the default 0.65
        // gives 1.
        scale = (float) ((menu == null ? 0.65 : menu.scale()) / 0.65) * UiScale.factor();
        // A 960-pixel-wide screen at scale 1.5 is 640 units wide, and the card is centred in those
        // units.
        float dw = width / scale, dh = height / scale;
        canvas.begin(graphics, scale, time, mouseX / scale, mouseY / scale, dw, dh);
        ui.begin(graphics);
        ui.glassRenderer().placeLayer(graphics);
        ui.transform(0, 0, scale, scale);
        // Fades up over a fifth of a second.
        ui.alpha((float) Math.min(1, time / 0.2));
        // Only in a world does a translucent black wash dim the game behind the card.
        if (inWorld) canvas.rect(0, 0, dw, dh, 0x66000000);
        // 40 units for the title and line, one row per entry and 30 for the Done button: five
        // entries give 190.
        float h = 40 + entries.size() * ROW + 30;
        float x = (dw - W) / 2, y = (dh - h) / 2;
        ui.glass(x, y, W, h, 12);
        canvas.text("Options", x + 14, y + 18, 12, 0xFFFFFFFF, Fonts.SEMIBOLD);
        canvas.accentLine(x + 10, y + 32, W - 20, 0);
        int accent = 0xFF000000 | Theme.rgb(Theme.primary());
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float ry = y + 38 + i * ROW;
            // The ease runs from 0 to 1 while the row is hovered, raising its fill alpha from 14
            // to 48 and blending the icon toward the accent.
            float e = canvas.hoverEase(entry, canvas.hovered(x + 6, ry, W - 12, ROW - 2));
            ui.fill(x + 6, ry, W - 12, ROW - 2, 8, Math.round(14 + 34 * e) << 24 | 0xFFFFFF);
            canvas.icon(entry.icon(), x + 20, ry + ROW / 2 - 1, 10, Ui.lerpColor(0xCCFFFFFF, accent, e));
            canvas.text(entry.label(), x + 32, ry + ROW / 2 - 1, 9.5f, 0xF2FFFFFF, Fonts.MEDIUM);
            canvas.icon(Icons.Icon.CHEVRON_RIGHT, x + W - 18, ry + ROW / 2 - 1, 8, 0x99FFFFFF);
            // The click area matches the row's fill, and the handler returns no drag.
            canvas.hit(x + 6, ry, W - 12, ROW - 2, (b, mx, my) -> {
                entry.action().run();
                return null;
            });
        }
        // Done sits 14 units in from the right edge and closes the same way Escape does.
        canvas.confirmButton(x + W - 14 - 60, y + h - 22, 60, "Done", 0x40FFFFFF, this::onClose);
        // Alpha and transform go back to normal so nothing drawn after this frame's card is faded
        // or scaled.
        ui.alpha(1);
        ui.resetTransform();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        MenuCanvas.Hit hit = canvas.hitAt(click.x() / scale, click.y() / scale);
        // A click that hits no area is left to other handlers, and only a hit plays the tap sound.
        if (hit == null) return false;
        UiSounds.tap();
        hit.handler().press(click.button(), click.x() / scale, click.y() / scale);
        return true;
    }
}
