// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Stages of drawing the level; the host fires each with the frame's context. */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(ls -> c -> ls.forEach(l -> l.collectSubmits(c)));
    public static final Event<AfterOpaqueTerrain> AFTER_OPAQUE_TERRAIN = new Event<>(ls -> c -> ls.forEach(l -> l.afterOpaqueTerrain(c)));
    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = new Event<>(ls -> c -> ls.forEach(l -> l.afterSolidFeatures(c)));
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = new Event<>(ls -> c -> ls.forEach(l -> l.afterTranslucentTerrain(c)));
    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = new Event<>(ls -> c -> ls.forEach(l -> l.afterTranslucentFeatures(c)));
    public static final Event<EndMain> END_MAIN = new Event<>(ls -> c -> ls.forEach(l -> l.endMain(c)));

    private LevelRenderEvents() { }

    @FunctionalInterface
    public interface CollectSubmits { void collectSubmits(LevelRenderContext context); }

    @FunctionalInterface
    public interface AfterOpaqueTerrain { void afterOpaqueTerrain(LevelRenderContext context); }

    @FunctionalInterface
    public interface AfterSolidFeatures { void afterSolidFeatures(LevelRenderContext context); }

    @FunctionalInterface
    public interface AfterTranslucentTerrain { void afterTranslucentTerrain(LevelRenderContext context); }

    @FunctionalInterface
    public interface AfterTranslucentFeatures { void afterTranslucentFeatures(LevelRenderContext context); }

    @FunctionalInterface
    public interface EndMain { void endMain(LevelRenderContext context); }
}
