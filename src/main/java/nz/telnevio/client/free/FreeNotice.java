package nz.telnevio.client.free;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.GoldPanel;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.ui.LineWrap;

/**
 * The note every free-tier user sees once they are through the gate, reminding them that the
 * free tier is reduced.
 *
 * <p>It is drawn after every screen while one is open, and as a HUD element while none is.
 * Both paths share the same {@code shownAt}, so the fade and expiry are identical in each.</p>
 */
final class FreeNotice {
    private static final float WIDTH = 250f;
    private static final float EDGE = 12f;
    private static final float PAD = 12f;
    private static final float LINE = 1.45f;

    /** How long the notice stays before it fades away on its own. */
    private static final long LIFE_MILLIS = 10_000L;
    /** How long the fade in and the fade out each take. */
    private static final long FADE_MILLIS = 250L;

    /** Whether the notice has been started, and when. */
    private static boolean shown;
    private static long shownAt;

    private FreeNotice() {
    }

    /**
     * Hooks both paths.
     */
    static void register() {
        // A per-screen listener is added on every screen init, so each screen draws the notice
        // after itself.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                ScreenEvents.afterExtract(screen).register(
                        (drawnScreen, graphics, mouseX, mouseY, tickDelta) -> draw(graphics)));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "free_notice"),
                (graphics, tickDelta) -> {
                    // Only while no screen is open, so the notice is never drawn twice in one
                    // frame.
                    if (Minecraft.getInstance().gui.screen() == null) {
                        draw(graphics);
                    }
                });
    }

    /**
     * Starts the notice. Only the first call lands.
     */
    static void showOnce() {
        // shown is never reset, so the notice appears at most once per session.
        if (!shown) {
            shown = true;
            shownAt = System.currentTimeMillis();
        }
    }

    private static void draw(GuiGraphicsExtractor graphics) {
        long age = System.currentTimeMillis() - shownAt;
        Ui ui = TempleNzClient.ui();
        if (!shown || age >= LIFE_MILLIS || ui == null) {
            return;
        }
        // The fade scales with distance from the nearer end. Age 100 gives 100/250 = 0.4, age 5000
        // gives 1, and age 9900 gives 0.4 again.
        float alpha = Math.min(1f, Math.min(age, LIFE_MILLIS - age) / (float) FADE_MILLIS);
        float s = UiScale.factor();

        // Draw above whatever was already drawn this frame.
        graphics.nextStratum();
        ui.begin(graphics);
        ui.alpha(alpha);

        float w = Math.min(graphics.guiWidth() - EDGE * 2f * s, WIDTH * s);
        float pad = PAD * s;
        float titleFont = 9.5f * s;
        float bodyFont = 8.5f * s;
        float bodyLine = bodyFont * LINE;
        List<String> lines = LineWrap.prose(
                "This version has minimal features since it's free, and is more of a feel for the client."
                        + " The paid version has many more features.",
                text -> ui.textWidth(text, Fonts.MEDIUM, bodyFont), w - pad * 2f);

        float h = pad + titleFont + 6f * s + lines.size() * bodyLine + pad;
        float x = graphics.guiWidth() - EDGE * s - w;
        float y = EDGE * s;

        // mapX and mapY convert UI units into the coordinates smoke draws in, rounded to whole
        // values.
        GoldPanel.smoke(graphics, Math.round(ui.mapX(x)), Math.round(ui.mapY(y)),
                Math.round(ui.mapX(x + w)), Math.round(ui.mapY(y + h)), 11f * s, alpha);

        float ity = y + pad + titleFont / 2f;
        Icons.draw(graphics, Icons.Icon.INFO, x + pad + 5f * s, ity, 11f * s, Theme.primary());
        ui.textMiddle("Temple.nz Free", x + pad + 16f * s, ity, titleFont, 0xFFF4F4F7,
                Fonts.SEMIBOLD);

        float ty = y + pad + titleFont + 6f * s;
        for (String line : lines) {
            ui.textMiddle(line, x + pad, ty + bodyLine / 2f, bodyFont, 0xE6FFFFFF,
                    Fonts.MEDIUM);
            ty += bodyLine;
        }

        // Reset so anything drawn afterwards through the shared Ui is not faded.
        ui.alpha(1f);
    }
}
