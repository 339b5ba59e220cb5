package nz.telnevio.client.modules.player;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/** Disconnects and rejoins when you reach a set height, for holes and mining down. */
public final class AutoRelog extends Module {
    /** Whether the next descent below the line triggers a relog; static so it carries across the rejoin. */
    private static boolean armed = true;

    private final NumberSetting level = add(new NumberSetting("At or below Y", -5, -64, 320, 1, "")
            .describe("Relogs when your feet reach this height or lower."));
    private final NumberSetting delay = add(new NumberSetting("Rejoin after", 2, 0, 30, 0.5, " s")
            .describe("How long to wait before rejoining."));
    private final BoolSetting overworldOnly = add(new BoolSetting("Overworld only", true)
            .describe("Only applies in the Overworld, since the Nether starts at Y 0."));

    private ServerData server;
    private String world;
    private long rejoinAt;

    /** Until when the backup prompt is skipped automatically after opening a world. */
    private long confirmUntil;

    public AutoRelog() {
        super("Auto Relog", Category.PLAYER, "Disconnects and rejoins when you reach a set height (Y -5 by default), once per descent. Useful when digging down.");
        on(TickEvent.class, e -> {
            rejoinTick(Minecraft.getInstance());
            tick();
        });
    }

    @Override
    protected void onEnable() {
        armed = true;
        rejoinAt = 0;
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || rejoinAt != 0) return;
        if (overworldOnly.get() && mc.level.dimension() != Level.OVERWORLD) return;

        double y = mc.player.getY();
        // Rearm once you are more than a block back above the line, so it fires again next time.
        if (y > level.get() + 1) {
            armed = true;
            return;
        }
        if (!armed || y > level.get()) return;
        armed = false;

        // Remember where to rejoin before disconnecting, because the level is gone afterwards.
        if (mc.getSingleplayerServer() != null) {
            var path = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            Path folder = path.getFileName();
            world = folder == null ? null : folder.toString();
            server = null;
        } else if (mc.getCurrentServer() != null) {
            ServerData s = mc.getCurrentServer();
            ServerData copy = new ServerData(s.name, s.ip, s.type());
            copy.copyFrom(s);
            server = copy;
            world = null;
        } else {
            return;
        }

        TempleNzClient.LOGGER.info("Auto Relog: reached y {}, relogging", Math.round(y));
        rejoinAt = System.currentTimeMillis() + Math.round(delay.get() * 1000);
        AutoReconnect.leftOnPurpose();
        mc.disconnectFromWorld(Component.literal("Temple.nz Auto Relog: reached y " + Math.round(y) + ", rejoining"));
    }

    /** Rejoins once the delay is up, and skips the backup prompt that opening a world asks. */
    private void rejoinTick(Minecraft mc) {
        // The backup prompt can open some ticks after the world is opened, so keep looking for it for a while.
        if (confirmUntil != 0 && System.currentTimeMillis() < confirmUntil && mc.gui.screen() instanceof BackupConfirmScreen confirm) {
            for (GuiEventListener child : confirm.children()) {
                if (child instanceof AbstractButton b
                        && b.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("selectWorld.backupJoinSkipButton")) {
                    confirmUntil = 0;
                    b.onPress(null);
                    return;
                }
            }
        }

        if (rejoinAt == 0 || System.currentTimeMillis() < rejoinAt || mc.level != null) return;
        rejoinAt = 0;
        TempleNzClient.LOGGER.info("Auto Relog: rejoining {}", world != null ? "world " + world : "server");

        if (world != null) {
            String name = world;
            world = null;
            confirmUntil = System.currentTimeMillis() + 15_000;
            // Opens the world through the world open flows; the backup prompt is skipped above.
            mc.createWorldOpenFlows().openWorld(name, () -> mc.gui.setScreen(new TitleScreen()));
        } else if (server != null) {
            ServerData s = server;
            server = null;
            ConnectScreen.startConnecting(new JoinMultiplayerScreen(new TitleScreen()), mc, ServerAddress.parseString(s.ip), s, false, null);
        }
    }

    /** Whether a rejoin is pending. */
    public boolean pending() {
        return rejoinAt != 0;
    }
}
