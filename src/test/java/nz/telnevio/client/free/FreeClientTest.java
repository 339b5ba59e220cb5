/*
 * Tests how modules are gated by Free access on a client that starts signed out. Gated modules are
 * refused with a notice, and WaypointsModule, which was enabled at start, ends up suspended. The
 * gate screen signs in through the local Free server's confirmation page and signs out again,
 * refusal notices are limited during a burst, and Privacy stays exempt. start installs a
 * notification redirect that keeps only the details of notices titled Temple.nz Free, and both
 * tests share that list and the client.
 */
package nz.telnevio.client.free;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.client.modules.client.Privacy;
import nz.telnevio.client.modules.render.Fullbright;
import nz.telnevio.client.modules.render.WaypointsModule;
import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.free.FreeApi;
import nz.telnevio.free.FreeGate;
import nz.telnevio.standin.HostExample;

class FreeClientTest {
    private static final List<String> notices = new CopyOnWriteArrayList<>();
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        TempleNzClient.notifications().setRedirect((title, detail, kind) -> {
            if (title.equals("Temple.nz Free")) notices.add(detail);
            return false;
        });
        HostExample.joinWorld(mc);
        HostExample.tick(mc);
    }

    @Test
    void refusesModulesAndSignsInAndOutThroughTheGate() throws Exception {
        // Turned on at start before the gate was set: suspended once the state is known.
        WaypointsModule waypoints = TempleNzClient.module(WaypointsModule.class);
        assertFalse(waypoints.isEnabled());
        assertTrue(FreeClient.suspended(waypoints));

        Fullbright fullbright = TempleNzClient.module(Fullbright.class);
        // Binding Fullbright to key code 9, holding it for one tick and then releasing it makes
        // the tick's key handling try to toggle the module.
        fullbright.keybind().set(9);
        InputConstants.setKeyDown(9, true);
        HostExample.tick(mc);
        InputConstants.setKeyDown(9, false);
        assertFalse(fullbright.isEnabled());
        assertTrue(notices.contains("Sign in with Discord to turn modules on"), notices.toString());

        // While access is missing, opening the menu shows the gate screen, which the cast relies
        // on.
        TempleNzClient.openMenu(null);
        FreeGateScreen gate = (FreeGateScreen) mc.gui.screen();
        assertTrue(texts(gate).contains("Sign in with Discord"));
        // The key press starts sign-in. The loop then polls for up to 100 × 20 ms, two seconds,
        // ticking each time, until the service has a page URL.
        gate.keyPressed(new KeyEvent(40, 0));
        for (int i = 0; i < 100 && FreeClient.service().pageUrl() == null; i++) {
            Thread.sleep(20);
            HostExample.tick(mc);
        }
        // The player confirms on the page the browser opened.
        FreeApi.http().send(HttpRequest.newBuilder(URI.create(FreeClient.service().pageUrl())).build(),
                HttpResponse.BodyHandlers.discarding());
        // Polls for up to 200 × 50 ms, ten seconds, for sign-in to settle on NO_TAG.
        for (int i = 0; i < 200 && FreeClient.service().state() != FreeGate.State.NO_TAG; i++) {
            Thread.sleep(50);
            HostExample.tick(mc);
        }
        // The stand-in never grants access: signed in, but without the tag.
        assertEquals(FreeGate.State.NO_TAG, FreeClient.service().state());
        // Being signed in without the tag still does not allow modules to be enabled.
        assertFalse(fullbright.mayEnable());

        leftClick(gate, "Sign out");
        assertEquals(FreeGate.State.SIGNED_OUT, FreeClient.service().state());
        assertTrue(texts(gate).contains("Sign in with Discord"));
        leftClick(gate, "Back");
        assertNull(mc.gui.screen());
    }

    private static void leftClick(FreeGateScreen gate, String label) {
        // The label is found where the last frame drew it, and orElseThrow fails the test when the
        // label is not drawn.
        GuiGraphicsExtractor.Text text = frame(gate).texts.stream()
                .filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // The click lands 2 px inside the label's drawn position.
        gate.mouseClicked(new MouseButtonEvent(text.x() + 2, text.y() + 2, new MouseButtonInfo(1, 0)), false);
    }

    @Test
    void aBurstOfRefusalsGivesOneNoticeAndTheClientModulesStayFree() throws Exception {
        // The 1.6 s wait lets any earlier notice's window lapse, so this burst begins with a fresh
        // notice.
        Thread.sleep(1600);
        int before = notices.size();
        TempleNzClient.module(Fullbright.class).setEnabled(true);
        TempleNzClient.module(Zoom.class).setEnabled(true);
        // Two refusals in quick succession add only one notice. After another 1.6 s wait, a single
        // refusal adds a second one.
        assertEquals(before + 1, notices.size());
        Thread.sleep(1600);
        TempleNzClient.module(Zoom.class).setEnabled(true);
        assertEquals(before + 2, notices.size());

        // Privacy is exempt: it turns back on and is not suspended.
        Privacy privacy = TempleNzClient.module(Privacy.class);
        privacy.setEnabled(false);
        privacy.setEnabled(true);
        HostExample.tick(mc);
        assertTrue(privacy.isEnabled());
        // Turning Privacy off and on adds no notice.
        assertEquals(before + 2, notices.size());
    }

    private static GuiGraphicsExtractor frame(FreeGateScreen gate) {
        // Renders one frame into a fresh extractor the size of the screen, with the mouse at −1,
        // −1, off the screen.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(gate.width, gate.height);
        gate.extractRenderState(graphics, -1, -1, 0);
        return graphics;
    }

    private static List<String> texts(FreeGateScreen gate) {
        return frame(gate).texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }
}
