package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

/**
 * Elytra flight: open the wings on the way down and boost a slow glide with
 * firework rockets.
 */
public final class Elytra {

    private Elytra() {}

    public static boolean worn(LocalPlayer player) {
        return player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).is(Items.ELYTRA);
    }

    // Tick of the last jump press, so presses are spaced out.
    private static int lastTap;

    /**
     * Presses jump to open the wings once the player is falling in the air with an
     * elytra on, at most once every four ticks.
     */
    public static void open(LocalPlayer player) {
        if (!worn(player)
            || player.onGround()
            || player.isFallFlying()
            || player.isInWater()
            || player.getDeltaMovement().y > -0.05) return;
        // A tick-based spacing, so it holds whatever the frame rate.
        if (player.tickCount >= lastTap && player.tickCount - lastTap < 4) return;
        lastTap = player.tickCount;
        // Jump is held for a single tick.
        Keys.press(Minecraft.getInstance().options.keyJump, 1);
    }

    /**
     * Uses a firework rocket from the hotbar while gliding slower than {@code speed},
     * at most once every 1.5 seconds.
     */
    public static void boost(LocalPlayer player, double speed) {
        // Speed is compared in blocks per tick.
        if (!player.isFallFlying() || player.getDeltaMovement().length() >= speed) return;
        if (System.currentTimeMillis() - lastRocket < 1_500) return;
        int slot = Hotbar.find(player, "firework_rocket");
        if (slot >= 0
            && LegitAim.useToward(player, slot, null, 0, 0) == LegitAim.Step.DONE)
            lastRocket = System.currentTimeMillis();
    }

    /** When the last rocket was used, for {@link #boost}'s rate limit. */
    private static long lastRocket;
}
