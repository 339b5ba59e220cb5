package nz.telnevio.client.compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The few things done with a player. */
public final class Players {

    private Players() { }

    /** Swings the arm with the held item's attack animation. */
    public static void swing(LivingEntity entity, InteractionHand hand) {
        // The animation comes from whatever item is in that hand, even an empty one.
        entity.swing(hand, entity.getItemInHand(hand).getAttackAnimation(), false);
    }

    /** Tells the server of a swing.  The packet carries no hand. */
    public static void swingPacket(LocalPlayer player, InteractionHand hand) {
        // The hand argument goes unused. The same single packet instance is sent for either hand.
        player.connection.send((Packet) ServerboundPunchPacket.INSTANCE);
    }

    public static void message(Player to, Component message) {
        to.sendSystemMessage(message);
    }

    /** Whether the arm is swinging. */
    public static boolean isSwinging(LivingEntity entity) {
        return entity.isSwinging();
    }
}
