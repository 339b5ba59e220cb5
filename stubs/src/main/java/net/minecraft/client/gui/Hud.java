// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class Hud {
    /** The sprite of an effect's icon. The stand-in has no effect art: every effect gets the blank one. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return Identifier.fromNamespaceAndPath("minecraft", "mob_effect/blank");
    }
}
