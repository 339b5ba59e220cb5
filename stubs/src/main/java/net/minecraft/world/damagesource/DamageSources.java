// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Makes damage sources. */
public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }

    public DamageSource explosion(Entity source, Entity causer) { return new DamageSource("explosion", causer); }
}
