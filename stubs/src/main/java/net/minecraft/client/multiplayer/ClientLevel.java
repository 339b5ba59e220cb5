// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The level the client shows. The host builds one with {@code new ClientLevel(Level.OVERWORLD)},
 * puts blocks in with {@link #setBlock} and entities with {@link #addEntity}; {@link #tick} runs them.
 */
public class ClientLevel extends Level {
    public ClientLevel(Key dimension) {
        super(dimension);
    }

    /** One game tick: time goes on, every entity ticks, removed ones leave. */
    public void tick() {
        gameTime++;
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    /** Adds {@code entity}, replacing any entity with its id. */
    public void addEntity(Entity entity) {
        entities.removeIf(e -> e.getId() == entity.getId());
        entities.add(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e == null) return;
        e.remove(reason);
        entities.remove(e);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    /** Puts {@code state} at {@code pos} and passes the change on to the renderer. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        super.setBlock(pos, state);
        sendBlockUpdated(pos, old, state, 3);
        return true;
    }

    /** Tells the renderer a block changed; the stand-in draws nothing. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The burst where a block broke; the stand-in draws none. */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
    }

    /** The crumbs while a block is being mined; the stand-in draws none. */
    public void addBreakingParticles(BlockPos pos, Direction side) {
    }

    /** Marks sections for redrawing; the stand-in draws nothing, so there is nothing to mark. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
