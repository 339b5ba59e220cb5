/*
 * Toggles a player's friend status on the rising edge of the pick-item key while the crosshair is
 * on another player, then reports the change in chat and, when notifications are available, as a
 * notification. Friends.setTint is kept in line with the module's enabled state and its two
 * settings: listeners re-apply it whenever a setting changes, and enabling or disabling the module
 * applies it again.
 */
package nz.telnevio.client.modules.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.util.Friends;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;

/**
 * Middle-click a player in the world to add or remove them as a friend, and
 * optionally tint friends in ESP and Chams so they stand out.
 */
public final class MiddleClickFriend extends Module {
    private final BoolSetting tint = add(new BoolSetting("Tint friends", true)
            .describe("Shows friends in their own colour in ESP and Chams."));
    private final ColorSetting color = add(new ColorSetting("Friend colour", 0xFF4DA3FF)
            .describe("Friend tint colour.")
            .visibleWhen(tint::get));

    private boolean wasDown;

    public MiddleClickFriend() {
        super("Middle Click Friend", Category.PLAYER,
                "Middle-click a player to add or remove them as a friend. Friends are never targeted and are tinted "
                        + "blue in ESP and Chams. Saved between sessions; you can also use .friend add/remove <name>.");
        // Re-applies the tint whenever either setting changes, so the shared tint follows the
        // settings without waiting for a toggle.
        tint.addListener(this::applyTint);
        color.addListener(this::applyTint);
        on(TickEvent.class, event -> tick());
    }

    @Override
    protected void onEnable() {
        applyTint();
    }

    @Override
    protected void onDisable() {
        applyTint();
    }

    private void applyTint() {
        // The alpha is forced to fully opaque. Zero is passed when the module is disabled or
        // tinting is off.
        Friends.setTint(isEnabled() && tint.get() ? 0xFF000000 | color.get() : 0);
    }

    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Reads the pick-item binding, so this follows whatever key is bound to it rather than a
        // fixed mouse button.
        boolean down = minecraft.options.keyPickItem.isDown();
        // Acts only on the tick the key goes from up to down, so holding it toggles once. It
        // requires no open screen, a loaded friend manager, and another player under the
        // crosshair.
        if (down && !wasDown && minecraft.player != null && minecraft.gui.screen() == null
                && Friends.manager() != null
                && minecraft.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof Player player
                && player != minecraft.player) {
            // Friends are stored by profile name, so the same name is checked, removed and added.
            String name = player.getGameProfile().name();
            boolean added;
            if (Friends.manager().isFriend(name)) {
                Friends.manager().remove(name);
                added = false;
            } else {
                Friends.manager().add(name);
                added = true;
            }
            Players.message(minecraft.player, Component.literal(
                    "\u00a78[\u00a7bTemple\u00a78] \u00a7f" + name + " \u00a77" + (added ? "is now a friend" : "is no longer a friend")));
            if (TempleNzClient.notifications() != null) {
                TempleNzClient.notifications().info(added ? "Friend added" : "Friend removed", name);
            }
        }
        // Updated on every tick, even when nothing was toggled, so the next press is detected from
        // the true previous state.
        wasDown = down;
    }
}
