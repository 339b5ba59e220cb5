// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = new Holder<>(new MobEffect(Component.literal("Blindness"), 0x1F1F23, false));

    private MobEffects() { }
}
