package nz.telnevio.client.modules.world;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Mines faster by removing the delay between blocks and finishing each block
 * at a configurable progress instead of 100%.
 *
 * <p>The mining hooks read {@link #removesDelay()} and {@link #breakThreshold()};
 * this module itself only keeps the arm swinging while attack is held.</p>
 */
public final class SpeedMine extends nz.telnevio.module.Module {

    private final BoolSetting noDelay;
    private final BoolSetting keepSwinging;
    private final NumberSetting breakAt;

    /** The vanilla server floor: it accepts a block from this progress up. */
    private static final int VANILLA_FLOOR = 70;

    /** Set on construction, or looked up from the module registry on first use. */
    private static volatile SpeedMine instance;

    public SpeedMine() {
        super("Speed Mine", Category.WORLD,
                "Mines faster by removing the delay between blocks and finishing each block "
                        + "as early as the server accepts.");
        instance = this;
        noDelay = add(new BoolSetting("No delay between blocks", true)
                .describe("Removes the five-tick delay after each block breaks."));
        breakAt = add(new NumberSetting("Break at", 80, VANILLA_FLOOR, 100, 1, "%")
                .describe("Finishes each block at this much progress. Vanilla servers accept "
                        + "blocks from " + VANILLA_FLOOR + "% progress to allow for lag, so 80% "
                        + "mines about 20% faster with room for ping. 100% is vanilla. Below "
                        + "about 75% on a laggy connection, the server may delay the break "
                        + "briefly."));
        keepSwinging = add(new BoolSetting("Keep swinging", true)
                .describe("Keeps your arm swinging while you hold attack, so mining looks "
                        + "continuous."));

        on(TickEvent.class, e -> tick());
    }

    public static boolean removesDelay() {
        if (instance == null && TempleNzClient.modules() != null) {
            instance = TempleNzClient.modules().get(SpeedMine.class);
        }
        return instance != null && instance.isEnabled() && instance.noDelay.get();
    }

    /**
     * The progress at which each block is finished, as a threshold in [0, 1].
     *
     * <p>{@code 1.0f} means "wait for 100%", which is vanilla behaviour, so the
     * module being off is expressed as returning 1.0 rather than as a null or a
     * flag to test.</p>
     */
    public static float breakThreshold() {
        if (instance == null && TempleNzClient.modules() != null) {
            instance = TempleNzClient.modules().get(SpeedMine.class);
        }
        return instance != null && instance.isEnabled() ? instance.breakAt.getFloat() / 100f : 1.0f;
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) return;
        if (!mc.options.keyAttack.isDown()) return;
        if (mc.gui.screen() != null) return;

        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() != HitResult.Type.MISS) {
            if (keepSwinging.get() && !Players.isSwinging(player)) {
                Players.swing(player, InteractionHand.MAIN_HAND);
            }
        }
    }
}
