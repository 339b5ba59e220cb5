// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Turns an entity into the state its model is drawn from. */
public class EntityRenderer {

    /** A fresh state for the entity; living entities get a living state. */
    public EntityRenderState createRenderState(Entity entity, float partialTick) {
        return entity instanceof LivingEntity ? new LivingEntityRenderState() : new EntityRenderState();
    }

    /** Fills the state from the entity each frame; the stand-in's states carry nothing more. */
    public void extractRenderState(Entity entity, EntityRenderState state, float partialTick) {
    }

    /** Whether the entity is drawn this frame; the stand-in's frustum culls nothing. */
    public boolean shouldRender(Entity entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return true;
    }
}
