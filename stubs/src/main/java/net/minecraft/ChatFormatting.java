// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int color() { return color; }
}
