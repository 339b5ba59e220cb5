package nz.telnevio.client.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Live entity models drawn into 2D rectangles, built once per world and cached by entity type id.
 */
public final class MobHeads {

    /**
     * Cached entities belong to builtFor and are dropped together when the level changes.
     */
    private static final Map<String, LivingEntity> MOBS = new HashMap<>();
    /** Ids known not to build a model, so the lookup does not retry every frame. */
    private static final Set<String> NONE = new HashSet<>();
    /**
     * Compared by identity. Any new level object clears both caches.
     */
    private static Level builtFor;

    private MobHeads() {
    }

    private static LivingEntity mob(String id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        if (builtFor != mc.level) {
            MOBS.clear();
            NONE.clear();
            builtFor = mc.level;
        }
        if (NONE.contains(id)) {
            return null;
        }
        // A null from the mapping stores nothing, so failures are remembered in NONE instead.
        LivingEntity mob = MOBS.computeIfAbsent(id, key -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(key)).orElse(null);
            if (type == null) {
                return null;
            }
            // A mod-specific type can fail to construct; that must not take the menu down.
            try {
                // Types that do not build a LivingEntity count as having no model.
                if (!(type.create(mc.level, EntitySpawnReason.LOAD) instanceof LivingEntity living)) {
                    return null;
                }
                // Each cached entity gets its own negative id, starting at −1000000 and counting
                // down as the cache grows.
                living.setId(-1000000 - MOBS.size());
                return living;
            } catch (RuntimeException | LinkageError e) {
                return null;
            }
        });
        if (mob == null) {
            NONE.add(id);
        }
        return mob;
    }

    /**
     * Draw {@code id} into the {@code x1,y1,x2,y2} rectangle of a 2D context, upright and facing
     * forward, scaled to fit the rectangle.
     *
     * @return {@code false} when no model could be drawn
     */
    public static boolean draw(GuiGraphicsExtractor gfx, String id, float x1, float y1, float x2, float y2) {
        // Map the corners through the current pose to screen pixels, ordering them so flipped
        // transforms still give a valid box.
        Vector2f a = gfx.pose().transformPosition(x1, y1, new Vector2f());
        Vector2f b = gfx.pose().transformPosition(x2, y2, new Vector2f());
        int sx1 = Math.round(Math.min(a.x, b.x));
        int sy1 = Math.round(Math.min(a.y, b.y));
        int sx2 = Math.round(Math.max(a.x, b.x));
        int sy2 = Math.round(Math.max(a.y, b.y));
        // Boxes under 2 px in either direction draw nothing.
        if (sx2 - sx1 < 2 || sy2 - sy1 < 2) {
            return false;
        }
        LivingEntity mob = mob(id);
        if (mob == null) {
            return false;
        }
        // A model that fails to render is dropped and not retried.
        try {
            EntityRenderState state = Minecraft.getInstance()
                    .getEntityRenderDispatcher().getRenderer(mob).createRenderState(mob, 1.0F);
            // No shadow or outline, and maximum packed light, so the model looks the same whatever
            // the world lighting.
            state.shadowPieces.clear();
            state.outlineColor = 0;
            state.lightCoords = 0xF000F0;
            if (state instanceof LivingEntityRenderState living) {
                // Face the camera; large tall mobs get a slight turn.
                living.bodyRot = mob.getBbWidth() >= 0.9F && mob.getEyeHeight() >= 1.3F ? 150.0F : 180.0F;
                living.yRot = 0.0F;
                living.xRot = 0.0F;
            }

            float smaller = Math.min(mob.getBbWidth(), mob.getBbHeight());
            // Scale the box height against the mob's smaller dimension, clamped to 0.35..1.3. A
            // 0.6 block mob gives 0.5, so a 40 px box gives a scale of 80.
            float scale = (sy2 - sy1) / Math.max(0.35F, Math.min(1.3F, smaller * 0.5F + 0.2F));
            // A half turn about Z keeps the model upright in screen space, whose y axis points
            // down.
            Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);

            gfx.entity(state, scale, new Vector3f(0.0F, mob.getEyeHeight(), 0.0F),
                    rotation, new Quaternionf(), sx1, sy1, sx2, sy2);
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Drop the cached instance and mark the id, so later frames return false at once.
            MOBS.remove(id);
            NONE.add(id);
            return false;
        }
    }
}
