package nz.telnevio.client.modules.player;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import nz.telnevio.event.ScreenInitEvent;
import nz.telnevio.event.WorldJoinEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/** Rejoins the last server after a kick or disconnect, with the server's address remembered. */
public final class AutoReconnect extends Module {
    private final NumberSetting delay = add(new NumberSetting("Delay", 5, 1, 60, 1, " s")
            .describe("How long to wait before rejoining."));
    private final NumberSetting attempts = add(new NumberSetting("Attempts", 0, 0, 50, 1, "")
            .describe("Stops after this many failed attempts in a row. 0 keeps trying."));
    private final BoolSetting growDelay = add(new BoolSetting("Wait longer each try", true)
            .describe("Waits longer after each failed attempt (up to a minute) to avoid flooding a restarting server."));

    /** The last server joined, remembered so it can be rejoined. */
    private ServerData lastServer;

    private int tries;
    private long deadline;
    private boolean cancelled;

    /** The button on the disconnect screen counting down, kept so the countdown can tick. */
    private Button countdown;

    /** When the current connection started, so a connection that lasted a while isn't a failure. */
    private long joinedAt;
    /** When the player deliberately left a server, so that isn't treated as a kick. */
    private static volatile long leftOnPurpose;

    /** Tells the module the player left on purpose, so the next disconnect isn't rejoined. */
    public static void leftOnPurpose() {
        leftOnPurpose = System.currentTimeMillis();
    }

    public AutoReconnect() {
        super("Auto Reconnect", Category.PLAYER,
                "Rejoins the server after a kick or disconnect. The countdown can be skipped or cancelled on the disconnect screen.");

        on(WorldJoinEvent.class, e -> remember(Minecraft.getInstance()));

        // Arm the countdown when the disconnect screen opens.
        on(ScreenInitEvent.class, e -> {
            if (e.screen() instanceof DisconnectedScreen screen) {
                onDisconnected(Minecraft.getInstance(), screen);
            }
        });
    }

    /** Remembers the server being joined so it can be rejoined. */
    private void remember(Minecraft mc) {
        ServerData s = mc.getCurrentServer();
        if (s != null) {
            ServerData copy = new ServerData(s.name, s.ip, s.type());
            copy.copyFrom(s);
            lastServer = copy;
        }
        joinedAt = System.currentTimeMillis();
    }

    @Override
    protected void onEnable() {
        // Turned on while already connected, so the join event has passed: remember the server now.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.getCurrentServer() != null) remember(mc);
    }

    private void onDisconnected(Minecraft mc, Screen screen) {
        countdown = null;

        if (lastServer == null) return;
        // Left on purpose within the last ten seconds, so that isn't a kick to rejoin from.
        if (System.currentTimeMillis() - leftOnPurpose < 10_000) return;

        // A connection that lasted a while means the earlier failures are past, so start fresh.
        if (System.currentTimeMillis() - joinedAt > 30_000) tries = 0;

        int max = attempts.getInt();
        if (max > 0 && tries >= max) return;
        cancelled = false;

        double wait = delay.get();
        if (growDelay.get()) wait = Math.min(60.0, wait * Math.pow(1.5, tries));
        deadline = System.currentTimeMillis() + Math.round(wait * 1000);

        // Place the buttons below the widgets already there, so nothing is drawn over them.
        int lowest = 0;
        for (AbstractWidget w : Screens.getWidgets(screen)) {
            lowest = Math.max(lowest, w.getY() + w.getHeight());
        }
        int y = lowest == 0 ? screen.height / 2 + 40 : lowest + 6;
        int x = screen.width / 2 - 100;

        countdown = Button.builder(label(), b -> reconnect(mc))
                .bounds(x, y, 150, 20).build();
        Button stop = Button.builder(Component.literal("Cancel"), b -> {
                    cancelled = true;
                    countdown.setMessage(Component.literal("Auto reconnect stopped"));
                    countdown.active = false;
                    b.active = false;
                })
                .bounds(x + 154, y, 46, 20).build();

        Screens.getWidgets(screen).add(countdown);
        Screens.getWidgets(screen).add(stop);

        // Tick the countdown with this screen's own ticks.
        ScreenEvents.afterTick(screen).register(s -> tick(mc, s));
    }

    private Component label() {
        long left = Math.max(0, deadline - System.currentTimeMillis());
        String name = lastServer.name != null && !lastServer.name.isBlank() ? lastServer.name : lastServer.ip;
        return Component.literal("Rejoining " + name + " in " + ((left + 999) / 1000) + "s");
    }

    /** Ticks the countdown, rejoining once it runs out unless cancelled or disabled. */
    private void tick(Minecraft mc, Screen screen) {
        if (countdown == null || cancelled || mc.gui.screen() != screen) return;

        if (!isEnabled()) {
            countdown.setMessage(Component.literal("Auto reconnect is off"));
            countdown.active = false;
            return;
        }

        countdown.setMessage(label());
        if (System.currentTimeMillis() >= deadline) reconnect(mc);
    }

    private void reconnect(Minecraft mc) {
        if (lastServer == null) return;
        tries++;
        joinedAt = System.currentTimeMillis();
        countdown = null;
        ConnectScreen.startConnecting(new JoinMultiplayerScreen(new TitleScreen()), mc,
                ServerAddress.parseString(lastServer.ip), lastServer, false, null);
    }
}
