// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

/** The F3 screen's text; the stand-in has no debug lines. */
public class DebugScreenOverlay {
    protected List<String> getGameInformation() {
        return new ArrayList<>();
    }

    protected List<String> getSystemInformation() {
        return new ArrayList<>();
    }
}
