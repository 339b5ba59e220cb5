// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.Locale;

/** What sort of mob a type is. */
public enum MobCategory {
    MONSTER, CREATURE, MISC;

    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
