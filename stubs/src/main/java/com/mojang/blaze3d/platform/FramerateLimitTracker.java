// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.platform;

/** Says whether, and why, the frame rate is held down. */
public class FramerateLimitTracker {
    public enum FramerateThrottleReason {
        NONE,
        OUT_OF_LEVEL_MENU
    }

    public FramerateThrottleReason getThrottleReason() {
        // No menus throttle the stand-in.
        return FramerateThrottleReason.NONE;
    }
}
