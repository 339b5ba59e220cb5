// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Per-screen key events; a key press goes on only if every listener allows it. */
public final class ScreenKeyboardEvents {
    static final Map<Screen, Event<AllowKeyPress>> ALLOW = new WeakHashMap<>();

    private ScreenKeyboardEvents() { }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW.computeIfAbsent(screen, s -> new Event<>(ls -> (t, key) -> ls.stream().allMatch(l -> l.allowKeyPress(t, key))));
    }

    @FunctionalInterface
    public interface AllowKeyPress { boolean allowKeyPress(Screen screen, KeyEvent event); }
}
