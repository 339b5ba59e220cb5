package nz.telnevio.client.modules.combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import nz.telnevio.client.util.Hotbar;
import nz.telnevio.client.util.Inv;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;

/**
 * Breaks the shields of players by switching to an axe the moment they are
 * struck while blocking, and back.
 */
public final class ShieldBreaker extends Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Switches to the axe normally and keeps it until the shield is "
                    + "disabled, then switches back shortly after, instead of swapping within "
                    + "a single tick."));

    private Hotbar.Swap held;
    private int calm;

    public ShieldBreaker() {
        super("Shield Breaker", Category.COMBAT,
                "Switches to an axe in your hotbar when you attack a player who is blocking, "
                        + "then switches back.");
        on(TickEvent.class, e -> tick());
    }

    /** Switches to an axe if {@code attacked} is blocking; returns the swap to revert, or null. */
    public Hotbar.Swap select(LocalPlayer player, Entity attacked,
                              boolean instant) {
        if (!isEnabled() || !(attacked instanceof LivingEntity living)
                || !living.isUsingItem() || !living.getUseItem().is(Items.SHIELD)) {
            return null;
        }
        int axe = Hotbar.find(player, s -> Inv.path(s).endsWith("_axe"));
        if (axe < 0) {
            return null;
        }
        if (legit.get()) {
            if (Hotbar.selected(player) != axe && held == null) {
                held = Hotbar.remember(player);
            }
            calm = 0;
            player.getInventory().setSelectedSlot(axe);
            return null;
        }
        return Hotbar.swap(player, axe, instant);
    }

    private void tick() {
        if (Minecraft.getInstance().player == null || held == null) {
            return;
        }
        boolean blocking = Minecraft.getInstance().crosshairPickEntity instanceof LivingEntity le
                && le.isUsingItem() && le.getUseItem().is(Items.SHIELD);
        calm = blocking ? 0 : calm + 1;
        if (calm > 12) {
            Hotbar.restore(held);
            held = null;
        }
    }

    @Override
    protected void onDisable() {
        Hotbar.restore(held);
        held = null;
    }
}
