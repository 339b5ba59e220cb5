// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Screen events: AFTER_INIT for every screen, the others per screen instance. */
public final class ScreenEvents {
    private static final Map<Screen, Event<AfterTick>> TICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterExtract>> EXTRACT = new WeakHashMap<>();
    /** Each init gives the screen fresh per-screen events before the listeners hear of it. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        TICK.remove(screen);
        EXTRACT.remove(screen);
        ScreenKeyboardEvents.ALLOW.remove(screen);
        ls.forEach(l -> l.afterInit(client, screen, w, h));
    });

    private ScreenEvents() { }

    public static Event<AfterTick> afterTick(Screen screen) {
        return TICK.computeIfAbsent(screen, s -> new Event<>(ls -> t -> ls.forEach(l -> l.afterTick(t))));
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (t, g, mx, my, delta) -> ls.forEach(l -> l.afterExtract(t, g, mx, my, delta))));
    }

    @FunctionalInterface
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterTick { void afterTick(Screen screen); }

    @FunctionalInterface
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta); }
}
