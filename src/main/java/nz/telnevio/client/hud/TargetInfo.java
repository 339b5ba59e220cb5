package nz.telnevio.client.hud;

import net.minecraft.world.entity.player.PlayerSkin;

/** Snapshot of a target's details for the HUD. */
public record TargetInfo(String name, PlayerSkin skin, float health, float maxHealth, float distance, int ping) {
}
