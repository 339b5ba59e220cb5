package nz.telnevio.client.modules.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.render.Theme;

class HudModuleTest {

    @Test
    void aThemeAppliedThroughTheHudReachesTheme() {
        TestClient.start();
        HudModule hud = TempleNzClient.modules().get(HudModule.class);
        hud.applyTheme(1);
        assertEquals(0xFFE9B949, Theme.primary());
        assertEquals(0xFFFFE3A1, Theme.secondary());
    }
}
