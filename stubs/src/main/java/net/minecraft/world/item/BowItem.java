// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(String path, Properties properties) {
        super(path, properties);
    }

    /** How drawn the bow is after {@code ticks} of pulling: 0 to 1, full at 20 ticks. */
    public static float getPowerForTime(int ticks) {
        return Math.min(1.0F, Math.max(0, ticks) / 20.0F);
    }
}
