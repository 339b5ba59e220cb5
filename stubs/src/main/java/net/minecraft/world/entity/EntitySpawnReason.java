// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

public enum EntitySpawnReason { LOAD }
