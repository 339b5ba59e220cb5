/*
 * Reports nearby events each tick by comparing what the level holds now with what was recorded on
 * the tick before. Players are tracked by UUID for entering and leaving view, and by entity id for
 * death. Pearls are tracked by entity id, so an alert fires only for ids not seen on the previous
 * tick. Totem pops arrive separately through a TotemTracker callback. Every alert goes through
 * tell, which routes it to chat, a notification or both, with an optional sound.
 */
package nz.telnevio.client.modules.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.Friends;
import nz.telnevio.client.util.TotemTracker;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;

/**
 * Tells you when something happens nearby — a player popping a totem (with the
 * total count), dying after popping, coming into or leaving visual range, or
 * throwing an ender pearl — showing each as a chat message, a notification, or both.
 */
public final class Notifier extends Module {
    private final BoolSetting pops = add(new BoolSetting("Totem pops", true)
            .describe("When a player pops a totem, with their total count, and when they die after popping."));
    private final BoolSetting visualRange = add(new BoolSetting("Visual range", true)
            .describe("When a player comes into view."));
    private final BoolSetting leaving = add(new BoolSetting("Leaving view", true)
            .describe("When a player goes out of view again.")
            .visibleWhen(visualRange::get));
    private final BoolSetting friends = add(new BoolSetting("Include friends", false)
            .describe("Include friends.").visibleWhen(visualRange::get));
    private final BoolSetting pearls = add(new BoolSetting("Pearls thrown", true)
            .describe("When another player throws an ender pearl."));

    // The settings below start a new group.
    {
        group();
    }

    private final ModeSetting where = add(new ModeSetting("Show in",
            List.of("Chat", "Notifications", "Both"), "Both")
            .describe("Chat sends a message only you can see. Notifications shows a notification. Both does both."));
    private final BoolSetting sound = add(new BoolSetting("Sound", false)
            .describe("Plays a sound with each alert."));

    /**
     * UUIDs of the other players present on the previous tick.
     */
    private final Set<UUID> inView = new HashSet<>();
    /**
     * The last name seen for each UUID, used to name a player after they have gone.
     */
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Pearl entity ids present on the previous tick.
     */
    private final Set<Integer> pearlsSeen = new HashSet<>();
    /**
     * The last dying state seen for each entity id, so a death is reported once, on the change to
     * dying.
     */
    private final Map<Integer, Boolean> dead = new HashMap<>();
    /**
     * The level seen on the previous tick; a different instance means a new level and triggers
     * seeding.
     */
    private Object level;

    public Notifier() {
        super("Notifier", Category.PLAYER,
                "Alerts you to totem pops, players entering or leaving view, and thrown ender pearls, in chat, as "
                        + "notifications, or both.");
        // Registered once in the constructor, so it checks isEnabled itself and ignores the local
        // player.
        TotemTracker.onPop(entity -> {
            if (isEnabled() && pops.get() && entity instanceof Player player
                    && player != Minecraft.getInstance().player) {
                int count = TotemTracker.count(player.getId());
                tell("Totem pop", name(player) + " popped "
                        + (count == 1 ? "a totem" : count + " totems"));
            }
        });
        on(TickEvent.class, event -> tick());
    }

    @Override
    protected void onEnable() {
        // Cleared so the first tick after enabling counts as a new level and records everyone
        // quietly.
        inView.clear();
        pearlsSeen.clear();
        dead.clear();
        level = null;
    }

    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // A new level replays everyone already loaded, so seed quietly instead of firing.
        boolean seeding = level != minecraft.level;
        // On a new level, tracking starts empty, and this tick only records players and pearls
        // without sending alerts.
        if (seeding) {
            level = minecraft.level;
            inView.clear();
            pearlsSeen.clear();
            dead.clear();
        }

        Set<UUID> present = new HashSet<>();
        for (Player player : minecraft.level.players()) {
            if (player == minecraft.player) {
                continue;
            }
            UUID id = player.getUUID();
            present.add(id);
            names.put(id, name(player));
            // Friends are left out of entering alerts unless the include friends option is on.
            boolean watched = friends.get() || !Friends.isFriend(player);
            if (!seeding && visualRange.get() && watched && !inView.contains(id)) {
                tell("In view", name(player) + " came into view");
            }
            boolean isDead = player.isDeadOrDying();
            // Fires only when a player turns dying and has popped at least one totem, and not
            // again while they stay dying.
            if (pops.get() && isDead && !dead.getOrDefault(player.getId(), false)
                    && TotemTracker.count(player.getId()) > 0) {
                int count = TotemTracker.count(player.getId());
                tell("Death", name(player) + " died after popping "
                        + (count == 1 ? "a totem" : count + " totems"));
            }
            // Recorded even when pop alerts are off, so switching them on later does not report an
            // old death.
            dead.put(player.getId(), isDead);
        }

        if (!seeding && visualRange.get() && leaving.get()) {
            for (UUID id : inView) {
                if (!present.contains(id)) {
                    String last = names.getOrDefault(id, "Someone");
                    // The player is gone, so friendship is checked by their last known name. If
                    // there is no friend manager, the alert is sent.
                    boolean watched = friends.get() || Friends.manager() == null || !Friends.manager().isFriend(last);
                    if (watched) {
                        tell("Out of view", last + " left view");
                    }
                }
            }
        }
        // The set is replaced with this tick's players, so someone who leaves and comes back is
        // reported again.
        inView.clear();
        inView.addAll(present);

        if (pearls.get()) {
            Set<Integer> pearlIds = new HashSet<>();
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof ThrownEnderpearl pearl) {
                    pearlIds.add(pearl.getId());
                    // Alerts only for pearl ids missing from the previous tick and thrown by
                    // another player. Pearls without a player owner are still recorded.
                    if (!seeding && !pearlsSeen.contains(pearl.getId())
                            && pearl.getOwner() instanceof Player owner
                            && owner != minecraft.player) {
                        tell("Pearl", name(owner) + " threw a pearl");
                    }
                }
            }
            // The set is replaced, so ids of pearls that have landed are dropped.
            pearlsSeen.clear();
            pearlsSeen.addAll(pearlIds);
        }
    }

    private static String name(Player player) {
        return player.getGameProfile().name();
    }

    private void tell(String title, String text) {
        Minecraft minecraft = Minecraft.getInstance();
        // Chat is skipped only in "Notifications" mode, and notifications only in "Chat" mode, so
        // "Both" sends to both.
        if (!where.is("Notifications") && minecraft.player != null) {
            Players.message(minecraft.player,
                    Component.literal("\u00a78[\u00a7bTemple\u00a78] \u00a7f" + text));
        }
        if (!where.is("Chat") && TempleNzClient.notifications() != null) {
            TempleNzClient.notifications().info(title, text);
        }
        if (sound.get()) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.5f));
        }
    }
}
