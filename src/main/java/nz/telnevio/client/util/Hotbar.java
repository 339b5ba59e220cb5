package nz.telnevio.client.util;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.util.HotbarSlots;

/** Hotbar control through the selected-slot accessor, with {@link Swap} handles that put the previous slot
 *  back. */
public final class Hotbar {

    /** Player inventory: slots 0–8 are the hotbar. */
    public static final int SIZE = 9;

    private Hotbar() {}

    /** The menu slot index for hotbar {@code slot} (0–8). */
    public static int menuSlot(int slot) {
        return HotbarSlots.menuSlot(slot);
    }

    /** The selected hotbar slot (0–8). Works on any player entity. */
    public static int selected(Player player) {
        return player.getInventory().getSelectedSlot();
    }

    /** The item in hotbar {@code slot}. Works on any player entity. */
    public static ItemStack item(Player player, int slot) {
        return player.getInventory().getItem(slot);
    }

    /** The first hotbar slot whose item satisfies the predicate, or -1. */
    public static int find(LocalPlayer player, Predicate<ItemStack> predicate) {
        for (int slot = 0; slot < SIZE; slot++)
            if (predicate.test(item(player, slot))) return slot;
        return -1;
    }

    /** The first hotbar slot whose item matches any of the id paths. */
    public static int find(LocalPlayer player, String... idPaths) {
        return find(player, Place.item(idPaths));
    }

    /** The hotbar slot maximising {@code score}, but only when it scores above {@code floor} (otherwise -1). */
    public static int findBest(LocalPlayer player, ToDoubleFunction<ItemStack> score, double floor) {
        return findBest(player, score, floor, 0.0);
    }

    /** Like {@link #findBest(LocalPlayer, ToDoubleFunction, double)}, but a slot only wins when it beats the
     *  best score so far (starting at {@code floor}) by more than {@code margin}. */
    public static int findBest(LocalPlayer player, ToDoubleFunction<ItemStack> score, double floor, double margin) {
        int best = -1;
        double bestScore = floor;
        for (int slot = 0; slot < SIZE; slot++) {
            double value = score.applyAsDouble(item(player, slot));
            if (value > bestScore + margin) {
                bestScore = value;
                best = slot;
            }
        }
        return best;
    }

    /** Selects {@code slot} and returns a handle that restores the previous one. */
    public static Swap swap(LocalPlayer player, int slot) {
        return swap(player, slot, false);
    }

    /** Selects {@code slot} locally; when {@code tellServer} is set, the handle's restore also sends the
     *  restored slot to the server. */
    public static Swap swap(LocalPlayer player, int slot, boolean tellServer) {
        Swap handle = new Swap(selected(player), tellServer);
        player.getInventory().setSelectedSlot(slot);
        return handle;
    }

    /** A handle that only restores the currently held slot, without moving it. */
    public static Swap remember(LocalPlayer player) {
        return new Swap(selected(player), false);
    }

    /** Re-points an open swap at a new slot, keeping its original previous slot, or opens a new swap when
     *  {@code existing} is null or already closed. */
    public static Swap swap(LocalPlayer player, Swap existing, int slot) {
        if (existing == null || !existing.open()) return swap(player, slot);
        player.getInventory().setSelectedSlot(slot);
        return existing;
    }

    /** Ends a swap (null-safe). */
    public static void restore(Swap swap) {
        if (swap != null) swap.close();
    }

    /** Ends a swap via {@link Swap#closeIfChanged()} (null-safe). */
    public static void restoreIfChanged(Swap swap) {
        if (swap != null) swap.closeIfChanged();
    }

    /** The handle of one {@link #swap}. */
    public static final class Swap implements AutoCloseable {

        private final int previous;
        private final boolean tellServer;
        private boolean done;

        private Swap(int previous, boolean tellServer) {
            this.previous = previous;
            this.tellServer = tellServer;
        }

        /** The slot that was selected when this swap opened — where {@code restore} puts you back. */
        public int previous() {
            return previous;
        }

        /** Whether the handle may still restore — false once closed or kept (see {@link #keep}). */
        public boolean open() {
            return !done;
        }

        /** Ends the handle without restoring: the current slot stays selected. */
        public void keep() {
            done = true;
        }

        /** When the previous slot is already selected, just ends the handle; otherwise restores as
         *  {@link #close()} does. */
        public void closeIfChanged() {
            LocalPlayer now = Minecraft.getInstance().player;
            if (!done && now != null && selected(now) == previous) {
                done = true;
                return;
            }
            close();
        }

        /** Restores the previous slot once, sending it to the server when the handle was opened with
         *  {@code tellServer}. */
        @Override
        public void close() {
            if (done) return;
            done = true;
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return; // disconnected: nothing left to restore onto
            player.getInventory().setSelectedSlot(previous);
            if (tellServer) player.connection.send(new ServerboundSetCarriedItemPacket(previous));
        }
    }

}
