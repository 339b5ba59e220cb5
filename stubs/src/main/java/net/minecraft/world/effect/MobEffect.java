// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/** A kind of status effect: its name and colour. */
public class MobEffect {
    private final Component displayName;
    private final int color;
    private final boolean beneficial;

    public MobEffect(Component displayName, int color, boolean beneficial) {
        this.displayName = displayName;
        this.color = color;
        this.beneficial = beneficial;
    }

    public Component getDisplayName() { return displayName; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return beneficial; }
}
