// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

/** The ids of entity events the server sends. */
public final class EntityEvent {
    public static final byte DEATH = 3;
    public static final byte PROTECTED_FROM_DEATH = 35;

    private EntityEvent() { }
}
