package nz.telnevio.client.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Gpu;
import nz.telnevio.client.render.title.TitleScene;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles every shader pipeline up front and keeps a list of the effects this GPU
 * cannot run, so callers can gate them instead of hitting a broken pipeline.
 *
 * <p>A failing pipeline disables exactly its effect, and the failing effects are
 * reported to the player once a world is loaded.
 */
public final class ShaderSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/shaders");

    /** Each effect whose pipelines may be checked. */
    public enum Effect {
        GLASS("Glass menus"),
        SKYBOX(""),
        CHAMS(""),
        MESHES("3D effects"),
        FX("Effects"),
        WET_GROUND(""),
        WATER(""),
        FOLIAGE(""),
        GRASS(""),
        LIGHTING(""),
        SNOW_VOLUME(""),
        SNOW_DRIFTS(""),
        GLOW("Glow"),
        MOTION_BLUR(""),
        WORLD_POST(""),
        SCREEN_FILTER(""),
        SONG_BACKDROP(""),
        TITLE_SCENE("Title landscape"),
        BLACK_HOLE(""),
        DROPLETS(""),
        STREAMPROOF("");

        private final String label;

        Effect(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** An effect's pipelines stay a supplier so they are only built when checked. */
    private static final Map<Effect, Supplier<List<RenderPipeline>>> PIPELINES = new EnumMap<>(Effect.class);

    static {
        PIPELINES.put(Effect.GLASS, GlassRenderer::pipelines);
        PIPELINES.put(Effect.MESHES, () -> List.of(Meshes.pipeline()));
        PIPELINES.put(Effect.FX, () -> {
            Fx fx = TempleNzClient.effects();
            return fx == null ? List.of() : fx.pipelines();
        });
        PIPELINES.put(Effect.GLOW, GlowBuffer::pipelines);
        PIPELINES.put(Effect.TITLE_SCENE, () -> TitleScene.get().pipelines());
    }

    private static final EnumSet<Effect> UNSUPPORTED = EnumSet.noneOf(Effect.class);
    /** Whether a check is owed once no overlay is showing. */
    private static boolean due = true;
    private static List<String> toast = List.of();

    private ShaderSupport() {
    }

    /** False when this GPU failed to compile the effect. */
    public static boolean ok(Effect effect) {
        return !UNSUPPORTED.contains(effect);
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ShaderSupport::tick);
    }

    /** Runs the check when due, and raises the failure list once a world exists. */
    private static void tick(Minecraft minecraft) {
        if (minecraft.gui.overlay() != null) {
            // Wait until the overlay is gone, then check again.
            due = true;
            return;
        }
        if (due) {
            due = false;
            try {
                check();
            } catch (RuntimeException e) {
                LOGGER.error("Could not check the shaders", e);
            }
        }
        if (toast.isEmpty() || minecraft.level == null || TempleNzClient.notifications() == null) {
            return;
        }
        TempleNzClient.notifications().error("Unsupported on this GPU",
            String.join(", ", toast) + ": the shaders failed to compile, so these stay off");
        toast = List.of();
    }

    /**
     * Compiles every effect's pipelines, replacing the failure list.
     *
     * @return the failing entries, empty when everything compiled
     */
    public static synchronized List<String> check() {
        List<String> problems = new ArrayList<>();
        EnumSet<Effect> failed = EnumSet.noneOf(Effect.class);
        int compiled = 0;
        for (Map.Entry<Effect, Supplier<List<RenderPipeline>>> entry : PIPELINES.entrySet()) {
            Effect effect = entry.getKey();
            List<RenderPipeline> pipelines;
            try {
                pipelines = entry.getValue().get();
            } catch (RuntimeException e) {
                failed.add(effect);
                problems.add("building pipelines (" + effect.label() + "): " + e
                    + Arrays.stream(e.getStackTrace()).filter(element -> element.getClassName().startsWith("nz.telnevio"))
                    .findFirst().map(element -> "" + element).orElse(""));
                continue;
            }
            for (RenderPipeline pipeline : pipelines) {
                try {
                    if (Gpu.precompile(pipeline)) {
                        compiled++;
                    } else {
                        failed.add(effect);
                        problems.add(pipeline.getLocation().toString());
                    }
                } catch (RuntimeException e) {
                    failed.add(effect);
                    problems.add(pipeline.getLocation() + ": " + e);
                }
            }
        }
        UNSUPPORTED.clear();
        UNSUPPORTED.addAll(failed);
        if (failed.isEmpty()) {
            LOGGER.info("All {} shader pipelines compiled", compiled);
            toast = List.of();
        } else {
            List<String> labels = failed.stream().map(Effect::label).toList();
            LOGGER.warn("Shaders unsupported on this GPU, so these effects stay off: {} ({})",
                String.join(", ", labels), problems);
            toast = labels;
        }
        return problems;
    }
}
