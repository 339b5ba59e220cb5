package nz.telnevio.client.modules.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;

import nz.telnevio.client.util.Hotbar;
import nz.telnevio.client.util.Human;
import nz.telnevio.client.util.Keys;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Eats from your hotbar whenever hunger drops to your setting, and stops again once it reaches the
 * target. The food is swapped into your hand and the swap is undone afterwards, so you keep your tool.
 *
 * <p>{@link #holdsBite} reports whether a non-legit eat is in progress.
 *
 * Legit mode waits a human reaction time and holds the use key instead.
 */
public final class AutoEat extends Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Switches to the food normally, waits briefly, eats by holding your use key, then switches back."));

    private final NumberSetting hungerAt = add(new NumberSetting("Eat at", 16, 1, 19, 1, " hunger")
            .describe("Starts eating at this hunger level."));
    private final NumberSetting eatUntil = add(new NumberSetting("Eat until", 20, 2, 20, 1, " hunger")
            .describe("Stops eating at this hunger level."));

    private Hotbar.Swap held;
    private boolean eating;

    /** The tick at which legit mode starts pressing the use key. */
    private int startAt;

    public AutoEat() {
        super("Auto Eat", Category.PLAYER, "Eats food from your hotbar when you are hungry.");
        instance = this;
        on(TickEvent.class, e -> tick());
    }

    private static volatile AutoEat instance;

    /** Whether a non-legit eat is currently in progress. */
    public static boolean holdsBite() {
        AutoEat a = instance;
        return a != null && a.isEnabled() && a.eating && !a.legit.get();
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.gameMode == null) return;

        int hunger = p.getFoodData().getFoodLevel();

        if (eating) {
            if (hunger >= eatUntil.get() || foodSlot(p) < 0) {
                stop(p);
                return;
            }
            keepEating(mc, p);
            return;
        }

        if (hunger > hungerAt.get()) return;
        int slot = foodSlot(p);
        if (slot < 0) return;

        held = Hotbar.swap(p, slot);
        eating = true;
        startAt = p.tickCount + (legit.get() ? Human.reactionTicks() : 0);
        keepEating(mc, p);
    }

    /** Keeps the eat going: legit mode presses the use key, otherwise use is started only when not already using. */
    private void keepEating(Minecraft mc, LocalPlayer p) {
        if (legit.get()) {
            if (p.tickCount < startAt) return;
            Keys.press(mc.options.keyUse, 2);
            return;
        }
        if (!p.isUsingItem()) {
            mc.gameMode.useItem(p, InteractionHand.MAIN_HAND);
        }
    }

    private void stop(LocalPlayer p) {
        Keys.release(Minecraft.getInstance().options.keyUse);
        if (p.isUsingItem()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gameMode != null) mc.gameMode.releaseUsingItem(p);
            else p.stopUsingItem();
        }
        Hotbar.restore(held);
        held = null;
        eating = false;
    }

    @Override
    protected void onDisable() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) stop(p);
    }

    private static int foodSlot(LocalPlayer player) {
        return Hotbar.find(player, stack -> stack.has(DataComponents.FOOD));
    }
}
