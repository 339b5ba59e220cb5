// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order; the host draws them with {@link #extractRenderState}. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> FIRST = new LinkedHashMap<>();
    private static final Map<Identifier, HudElement> LAST = new LinkedHashMap<>();

    private HudElementRegistry() { }

    /** Adds a layer below the ones already added first. */
    public static void addFirst(Identifier id, HudElement element) {
        FIRST.put(id, element);
    }

    /** Adds a layer on top of all others. */
    public static void addLast(Identifier id, HudElement element) {
        LAST.put(id, element);
    }

    /** The layers, bottom first. */
    public static List<HudElement> elements() {
        List<HudElement> all = new ArrayList<>(FIRST.values());
        java.util.Collections.reverse(all);
        all.addAll(LAST.values());
        return all;
    }

    /** Draws every layer, bottom first. */
    public static void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement e : elements()) e.extractRenderState(graphics, delta);
    }
}
