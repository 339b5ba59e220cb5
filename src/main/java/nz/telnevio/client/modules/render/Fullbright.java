package nz.telnevio.client.modules.render;

import nz.telnevio.module.Category;

/**
 * Makes everything fully lit in the player's own view.
 *
 * <p>This module only raises a refresh flag when toggled; rendering code consumes it.</p>
 */
public final class Fullbright extends nz.telnevio.module.Module {
    /** Pending refresh request, shared across threads. */
    private static volatile boolean refresh;

    /** Creates the Fullbright registry entry in {@link Category#RENDER}. */
    public Fullbright() {
        super("Fullbright", Category.RENDER, "Makes everything fully lit. Only affects what you see.");
    }

    /** Requests a refresh when enabled. */
    @Override
    protected void onEnable() {
        // Both turning on and turning off need a refresh, so each one raises the flag.
        refresh = true;
    }

    /** Requests a refresh when disabled. */
    @Override
    protected void onDisable() {
        refresh = true;
    }

    /** Requests a refresh from outside enable/disable. */
    public static void requestRefresh() {
        refresh = true;
    }

    /**
     * Returns whether a refresh was requested and clears the request.
     */
    public static boolean consumeRefresh() {
        // The flag is read, then cleared. Any number of requests made before this call are
        // reported as a single true.
        boolean requested = refresh;
        refresh = false;
        return requested;
    }
}
