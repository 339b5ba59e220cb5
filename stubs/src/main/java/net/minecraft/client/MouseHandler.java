// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.player.LocalPlayer;

/** The cursor in window pixels, moved by the host. */
public class MouseHandler {
    private double x;
    private double y;
    private double accumulatedDX;
    private double accumulatedDY;

    public void setPosition(double x, double y) {
        accumulatedDX += x - this.x;
        accumulatedDY += y - this.y;
        this.x = x;
        this.y = y;
    }

    public double xpos() { return x; }

    public double ypos() { return y; }

    public double getScaledXPos(Window window) { return x * window.getGuiScaledWidth() / window.getWidth(); }

    public double getScaledYPos(Window window) { return y * window.getGuiScaledHeight() / window.getHeight(); }

    /** The wheel turned; the stand-in has no hotbar to scroll. */
    public void onScroll(long window, double xOffset, double yOffset) {
    }

    /** Turns the player by the cursor's movement since the last turn. */
    public void turnPlayer(double movementTime) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.turn(accumulatedDX, accumulatedDY);
        accumulatedDX = accumulatedDY = 0;
    }
}
