// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.entity;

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
}
