// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.storage;

/** A file or folder inside a world's folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
