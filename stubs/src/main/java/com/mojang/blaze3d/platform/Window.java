// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d.platform;

/** The game window: its native handle, pixel size and GUI scale. */
public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;
    private boolean exclusiveFullscreen;

    /** The native window handle; the stand-in has no native window, so 0. */
    public long handle() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    /** The width in GUI units, rounded up. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    /** A line width in pixels that reads alike at any window size: 2.5 at 1080 lines of height, at least 1. */
    public float getAppropriateLineWidth() {
        return Math.max(1.0F, height / 1080.0F * 2.5F);
    }

    /** The host calls this when the window is resized or the GUI scale changes. */
    public void setSize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
