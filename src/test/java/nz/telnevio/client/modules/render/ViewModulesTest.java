/*
 * Calls each view module's static query the way its render or input hook would, after registering
 * the module on a fresh manager and toggling it, then checks the answers. No world is joined;
 * time-based modules such as the hotbar glide and chat slide are checked across real sleeps, and
 * drawn shapes are checked in the texture they paint.
 */
package nz.telnevio.client.modules.render;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.SwappedSink;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.ModeSetting;

/** The modules that change the player's own view, enabled with no guard set, as when Free access is granted; each is called as its host hook would call it. */
class ViewModulesTest {
    private final ModuleManager modules = new ModuleManager(new EventBus());

    @Test
    void fullbrightAsksTheLightmapForOneRefreshPerToggle() {
        Fullbright fullbright = modules.register(new Fullbright());
        // Drains any request left from earlier, so the checks below see only this test's toggles.
        Fullbright.consumeRefresh();
        fullbright.setEnabled(true);
        // Each toggle leaves exactly one refresh: the first consume returns true, the second
        // false, and disabling queues one more.
        assertTrue(Fullbright.consumeRefresh());
        assertFalse(Fullbright.consumeRefresh());
        fullbright.setEnabled(false);
        assertTrue(Fullbright.consumeRefresh());
    }

    @Test
    void smoothHotbarGlidesToTheNewSlot() throws InterruptedException {
        SmoothHotbar bar = modules.register(new SmoothHotbar());
        // active() is null while the module is off and returns the instance once it is on.
        assertNull(SmoothHotbar.active());
        bar.setEnabled(true);
        assertEquals(0, SmoothHotbar.active().x(0));
        Thread.sleep(30);
        // A call with target 160 made 30 ms later must land strictly between 0 and 160, so the
        // move is not instant.
        float between = bar.x(160);
        assertTrue(between > 0 && between < 160, "at " + between);
    }

    @Test
    void chatAnimationsSlideTheNewLineUpIntoPlace() throws InterruptedException {
        ChatAnimations chat = modules.register(new ChatAnimations());
        chat.setEnabled(true);
        // The longest slide, so the first look comes well within its first few percent.
        chat.setting("Slide time").trySet("600");
        // line() starts the slide for a new chat line; its first offset must exceed 8.
        ChatAnimations.line();
        assertTrue(ChatAnimations.active().offset() > 8);
        // Polls every 20 ms for up to 2 s, well past the 600 ms slide, and stops early once the
        // offset reaches 0.
        for (int i = 0; i < 100 && ChatAnimations.active().offset() > 0; i++) Thread.sleep(20);
        assertEquals(0, ChatAnimations.active().offset());
    }

    @Test
    void hideMyNameShowsTheAliasInAChatLineNamingThePlayer() {
        TestClient.useModules(modules);
        StreamerMode streamer = modules.register(new StreamerMode());
        TestClient.set(streamer, "Hide my name", true);
        TestClient.set(streamer, "Shown name", "Alias");
        streamer.setEnabled(true);
        // What the text drawing hook feeds the sink in place of the line.
        String line = "<" + Minecraft.getInstance().getUser().getName() + "> hi";
        // The line holds the logged-in user's name, and wanted returns the text with that name
        // swapped for the alias.
        assertEquals("<Alias> hi", SwappedSink.wanted(line, (at, style, codepoint) -> true).text());
    }

    @Test
    void cleanViewHidesTheOverlaysOnlyWhileOn() {
        CleanView view = modules.register(new CleanView());
        assertFalse(CleanView.noVignette());
        // fireDrop is 0 while off or in Vanilla, 0.35 as the default when on, and -1 when Fire is
        // Hidden.
        assertEquals(0, CleanView.fireDrop());
        view.setEnabled(true);
        assertTrue(CleanView.noVignette() && CleanView.noPumpkin() && CleanView.noPortal());
        assertEquals(0.35f, CleanView.fireDrop());
        ((ModeSetting) view.setting("Fire")).set("Hidden");
        assertEquals(-1, CleanView.fireDrop());
        ((ModeSetting) view.setting("Fire")).set("Vanilla");
        assertEquals(0, CleanView.fireDrop());
    }

    @Test
    void crosshairPaintsTheChosenShape() {
        Crosshair crosshair = modules.register(new Crosshair());
        crosshair.setEnabled(true);
        ((ModeSetting) crosshair.setting("Style")).set("Cross");
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        // Drawing the Cross style paints the templenz crosshair/shape texture read below.
        Crosshair.active().draw(g, null, null, 100, 100, 15, 15);
        var pixels = mc.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("templenz", "crosshair/shape")).getPixels();
        int white = 0, dark = 0, size = pixels.getWidth();
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int p = pixels.getPixel(x, y);
                if (p == 0xFFFFFFFF) white++;
                else if ((p & 0xFFFFFF) == 0 && p >>> 24 > 0x80) dark++;
            }
        // White arms inside a dark outline, with the gap clear at the centre.
        assertTrue(white > 0 && dark > 0, white + " white, " + dark + " dark");
        int centre = pixels.getPixel(size / 2, size / 2);
        // The centre pixel must be fully transparent, the gap between the arms.
        assertEquals(0, centre >>> 24, Integer.toHexString(centre));
    }
}
