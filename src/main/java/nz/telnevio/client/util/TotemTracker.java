package nz.telnevio.client.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;

import nz.telnevio.client.TempleNzClient;

/**
 * Totem pops per entity, counted from the entity events the server sends. Counts are kept by
 * entity id, so a respawn (which brings a new id) starts again, and all are dropped with the world.
 */
public final class TotemTracker {
	private static final Int2IntOpenHashMap COUNTS = new Int2IntOpenHashMap();
	private static final Int2LongOpenHashMap LAST_POP = new Int2LongOpenHashMap();
	private static final List<Consumer<Entity>> LISTENERS = new CopyOnWriteArrayList<>();
	/** The world the counts belong to. */
	private static ClientLevel level;

	private TotemTracker() {
	}

	/** Called by the packet mixin for every entity event the client handles. */
	public static void handle(ClientboundEntityEventPacket packet) {
		if (packet.getEventId() != EntityEvent.PROTECTED_FROM_DEATH) return;
		ClientLevel current = sync();
		Entity entity = current == null ? null : packet.getEntity(current);
		if (entity == null) return;
		COUNTS.addTo(entity.getId(), 1);
		LAST_POP.put(entity.getId(), System.currentTimeMillis());
		for (Consumer<Entity> listener : LISTENERS) {
			try {
				listener.accept(entity);
			} catch (RuntimeException error) {
				TempleNzClient.LOGGER.warn("Totem pop listener failed", error);
			}
		}
	}

	/** Calls {@code listener} after each pop is counted. */
	public static void onPop(Consumer<Entity> listener) {
		LISTENERS.add(listener);
	}

	/** Totems the entity with this id has popped. */
	public static int count(int entityId) {
		sync();
		return COUNTS.get(entityId);
	}

	/** When the entity last popped, in epoch milliseconds, 0 if never. */
	public static long lastPopMillis(int entityId) {
		sync();
		return LAST_POP.get(entityId);
	}

	/** Forgets every count once the world is not the one they were counted in. */
	private static ClientLevel sync() {
		ClientLevel current = Minecraft.getInstance().level;
		if (current != level) {
			COUNTS.clear();
			LAST_POP.clear();
			level = current;
		}
		return current;
	}
}
