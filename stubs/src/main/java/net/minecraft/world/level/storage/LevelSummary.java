// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/**
 * A saved world as the world list shows it. The stand-in keeps no level data file, so a world is
 * its folder: named after it, last played when it was last changed, a survival world of this version.
 */
public class LevelSummary implements Comparable<LevelSummary> {
    private final Path dir;
    private final long lastPlayed;

    public LevelSummary(Path dir, long lastPlayed) {
        this.dir = dir;
        this.lastPlayed = lastPlayed;
    }

    public String getLevelId() { return dir.getFileName().toString(); }
    public String getLevelName() { return getLevelId(); }
    public long getLastPlayed() { return lastPlayed; }
    public GameType getGameMode() { return GameType.SURVIVAL; }
    public boolean isHardcore() { return false; }
    public boolean hasCommands() { return false; }
    public Component getWorldVersionName() { return Component.literal(SharedConstants.getCurrentVersion().name()); }
    public Path getIcon() { return dir.resolve("icon.png"); }
    public boolean primaryActionActive() { return true; }
    public Component getInfo() { return Component.literal(""); }

    /** Most recently played first, then by id. */
    @Override
    public int compareTo(LevelSummary o) {
        int byTime = Long.compare(o.lastPlayed, lastPlayed);
        return byTime != 0 ? byTime : getLevelId().compareTo(o.getLevelId());
    }
}
