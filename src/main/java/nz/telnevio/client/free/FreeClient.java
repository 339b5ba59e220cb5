package nz.telnevio.client.free;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Platform;
import nz.telnevio.client.gui.SimpleScreen;
import nz.telnevio.client.hud.Notifications;
import nz.telnevio.client.modules.client.DiscordStatus;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.modules.client.Privacy;
import nz.telnevio.free.FreeApi;
import nz.telnevio.free.FreeGate;
import nz.telnevio.free.FreeService;
import nz.telnevio.free.FreeTexts;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;

/**
 * Owns the client side of the free-tier gate: the {@link FreeService}, the enforcement that
 * keeps feature modules off while the user isn't allowed, and the gate screen for the other
 * states. It is started once through {@link #init(ModuleManager)} and reached statically
 * afterwards.
 *
 * <p>Enforcement has two layers. The {@link ModuleManager} enable guard refuses a toggle at the
 * source. A module may however already be on when access is lost, which the guard cannot see;
 * {@link #update} switches those off, remembering them in {@link #suspended} so that regaining
 * access turns exactly those back on.</p>
 *
 * <p>The HUD, menu, privacy and Discord status modules are exempt from both layers.</p>
 */
public final class FreeClient {
    /**
     * How close together two refused toggles may be and still produce only one notice.
     */
    private static final long REFUSAL_GAP_MILLIS = 1500L;

    private static FreeService service;
    private static ModuleManager modules;
    /** The state seen by the previous {@link #update}, to detect the moment access is lost. */
    private static boolean wasAllowed;
    /**
     * Whether a refusal notice has been posted and when, by clock(). Together with
     * REFUSAL_GAP_MILLIS these turn a burst of refused toggles into one notification.
     */
    private static boolean refused;
    private static long refusedAt;

    /**
     * Modules this client switched off because the state left {@code ALLOWED}, kept so that
     * regaining access restores exactly those.
     */
    private static final Set<Module> suspended = new LinkedHashSet<>();

    private FreeClient() {
    }

    /**
     * Builds the service and hooks it into the module manager. A second call, or a call without
     * a manager, is ignored.
     *
     * @param modules the manager whose modules this gate enforces
     */
    public static void init(ModuleManager modules) {
        if (service != null || modules == null) {
            return;
        }
        FreeClient.modules = modules;

        // The session file lives under the game's config directory, in its own "templenz" folder.
        Path session = FabricLoader.getInstance().getConfigDir()
                .resolve("templenz").resolve("free-session");
        boolean development = FabricLoader.getInstance().isDevelopmentEnvironment();
        // Work the service hands over is run through the client's own executor.
        service = new FreeService(new FreeApi(FreeApi.baseUrl(development), FreeApi.http()),
                session, FreeService.daemon("temple-free"),
                work -> Minecraft.getInstance().execute(work),
                FreeClient::clock, Platform::openUri);

        // The guard goes in before start(), so no toggle can slip through before the first state
        // arrives; allowed() stays false until the service reports access.
        modules.setEnableGuard(FreeClient::mayEnable);
        // The listener reacts to state changes at once; the tick hook below re-runs the same check
        // every tick.
        service.addListener(FreeClient::update);

        // Running update every tick means any module switched on without passing the guard is
        // switched off again within one tick while access is denied.
        ClientTickEvents.END_CLIENT_TICK.register(client -> update());
        FreeNotice.register();

        // Started last, so the listener and guard are in place before the first state change can
        // happen.
        service.start();
    }

    /** @return whether the signed-in user has access */
    public static boolean allowed() {
        return service != null && service.allowed();
    }

    /**
     * Opens the gate screen, which reads {@link #service()}'s current state itself. A no-op
     * before {@link #init}, so nothing can open a screen that has no service behind it.
     *
     * @param returnScreen whatever was on screen before, restored by the back button
     */
    public static void openGate(Screen returnScreen) {
        if (service == null) {
            return;
        }
        Minecraft.getInstance().gui.setScreen(new FreeGateScreen(returnScreen));
    }

    /**
     * @param module the module to test
     * @return whether this client currently has it switched off because the user lost access
     */
    public static boolean suspended(Module module) {
        return suspended.contains(module);
    }

    /** @return the shared account state; {@code null} only before {@link #init} */
    static FreeService service() {
        return service;
    }

    /**
     * The explanation shown when a toggle is refused.
     *
     * @return the refusal text for the current state
     */
    static String refusalText() {
        if (service == null) {
            return "Sign in with Discord to turn modules on";
        }
        return FreeTexts.refusal(service.state(), service.tag(),
                service.lockedUntil(), ZoneId.systemDefault());
    }

    /** @return monotonic milliseconds */
    private static long clock() {
        // Based on nanoTime, so it is not moved by wall-clock changes, and only differences mean
        // anything. For example, 3_000_000_000 ns gives 3000 ms.
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * The enable guard. Exempt modules, and anything while allowed, may always be turned on.
     */
    private static boolean mayEnable(Module module) {
        if (exempt(module) || allowed()) {
            return true;
        }
        long now = clock();
        // The first refusal always notifies. refusedAt moves only when a notice is posted, so the
        // gap is measured from the last notice. Refusals at 1000, 2000 and 2500 ms give notices at
        // 1000 and 2500.
        if (!refused || now - refusedAt >= REFUSAL_GAP_MILLIS) {
            refused = true;
            refusedAt = now;
            tell();
        }
        return false;
    }

    /** Posts the refusal as an error notification. */
    private static void tell() {
        Notifications notifications = TempleNzClient.notifications();
        if (notifications != null) {
            notifications.error("Temple.nz Free", refusalText());
        }
    }

    /**
     * Runs on every state change and every client tick, so it must be idempotent.
     */
    private static void update() {
        boolean allowed = allowed();

        // Access is back: turn on again what was switched off.
        if (allowed && !suspended.isEmpty()) {
            // Iterates over a copy so removing from the set does not disturb the loop. Each module
            // is forgotten before the attempt, so one that fails to start is not retried on every
            // tick.
            for (Module module : List.copyOf(suspended)) {
                suspended.remove(module);
                if (!module.isEnabled()) {
                    try {
                        module.setEnabled(true);
                    } catch (RuntimeException e) {
                        TempleNzClient.LOGGER.error("Could not turn {} back on", module.name(), e);
                    }
                }
            }
        }

        // Suspend only once the state is no longer CHECKING.
        if (!allowed && decided()) {
            enforce();
            // wasAllowed is true only on the run where access flips, so the notice and menu swap
            // happen once per loss. It starts false, so a user never allowed since start gets
            // neither.
            if (wasAllowed) {
                // Access was just lost: tell the player and replace the open menu.
                tell();
                closeMenu();
            }
        }
        wasAllowed = allowed;
    }

    /**
     * Replaces the open menu with the gate once access is lost.
     */
    private static void closeMenu() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof SimpleScreen screen) {
            // The menu is closed first so that the gate's back button returns to the screen the
            // menu itself went back to, not to the menu.
            screen.onClose();
            openGate(minecraft.gui.screen());
        }
    }

    /**
     * @return whether the state is settled and safe to enforce against
     */
    private static boolean decided() {
        // A missing service counts as undecided, so nothing is enforced before init.
        return service != null && service.state() != FreeGate.State.CHECKING;
    }

    /** Switches off everything that is on and may be turned off. */
    private static void enforce() {
        if (modules == null) {
            return;
        }
        for (Module module : modules.all()) {
            // Always-on and exempt modules are neither switched off nor recorded, so regaining
            // access never touches them.
            if (!module.isEnabled() || module.isAlwaysOn() || exempt(module)) {
                continue;
            }
            // Recorded before the attempt, so a module whose switch-off throws is still tracked.
            suspended.add(module);
            try {
                module.setEnabled(false);
            } catch (RuntimeException e) {
                TempleNzClient.LOGGER.error("Could not turn {} off", module.name(), e);
            }
        }
    }

    /**
     * @param module the module to test
     * @return whether it stays available to the free tier
     */
    private static boolean exempt(Module module) {
        return module instanceof HudModule
                || module instanceof MenuModule
                || module instanceof Privacy
                || module instanceof DiscordStatus;
    }
}
