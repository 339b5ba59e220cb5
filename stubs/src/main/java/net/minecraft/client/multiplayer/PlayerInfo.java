// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.GameType;

/** A row of the player list: who, their ping and game mode. */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;
    private GameType gameMode;

    public PlayerInfo(GameProfile profile, int latency, GameType gameMode) {
        this.profile = profile;
        this.latency = latency;
        this.gameMode = gameMode;
    }

    public GameProfile getProfile() { return profile; }
    public int getLatency() { return latency; }
    public GameType getGameMode() { return gameMode; }
}
