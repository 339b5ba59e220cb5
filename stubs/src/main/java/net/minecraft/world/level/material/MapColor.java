// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.material;

/** The colour a block shows on a map. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255);

        final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }

    /** The colour shaded by {@code brightness}, as ARGB with full alpha. */
    public int calculateARGBColor(Brightness brightness) {
        int r = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
