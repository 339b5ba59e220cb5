/*
 * Draws tinted 32-pixel glyphs from a 256×256 atlas laid out eight cells per row, and finds each
 * glyph's cell from its enum ordinal. Both draw methods push the pose, translate and scale it so
 * the cell fills a square of the given size centered on the point, blit the cell, and pop the
 * pose. The flipped variant also rotates the cell half a turn. A switch maps module categories to
 * icons.
 */
package nz.telnevio.client.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import nz.telnevio.module.Category;

import org.joml.Matrix3x2fStack;

/**
 * 32px glyphs drawn from {@code icons.png}, tinted at draw time.
 */
public final class Icons {
    /**
     * Constant order is the atlas layout: the ordinal picks the cell, so inserting or reordering
     * constants changes which glyph each name draws. The 59 constants fit within the 64 cells of
     * an 8×8 atlas.
     */
    public enum Icon {
        CLOSE, CHEVRON_DOWN, CHEVRON_RIGHT, SHARE, DOWNLOAD, LIGHTBULB, SEARCH, SWORDS, SKULL, WIND, EYE, SPARKLES, PICKAXE, USER, SETTINGS, MOVE, CHECK, RESET, LAYOUT, SLIDERS, KEYBOARD, PLAY, COPY, PASTE, UNDO, INFO, GRIP,
        SHIELD, HEART, GAUGE, ROCKET, CROSSHAIR, PALETTE, REFRESH, SMILE, PACKAGE, TRASH, DROPLET, MAP,
        MENU_STYLE, PAUSE, SKIP_BACK, SKIP_FORWARD, MUSIC, GLOBE,
        SERVER, PLUS, PENCIL, LOG_OUT, ARROW_LEFT, USERS, MOUNTAIN, CLOCK, FOLDER, SIGNAL, LINK, SUN, MOON, DISCORD,
    }

    private static final Identifier ATLAS = Identifier.fromNamespaceAndPath("templenz", "textures/gui/icons.png");
    private static final int CELL = 32;     // logical pixels per icon
    private static final int COLS = 8;      // columns in the atlas
    private static final int ATLAS_W = 256;
    private static final int ATLAS_H = 256;

    private Icons() {}

    /** Draws {@code icon} centered at ({@code cx}, {@code cy}) at {@code size} logical pixels, tinted with {@code rgb}. */
    public static void draw(GuiGraphicsExtractor graphics, Icon icon, float cx, float cy, float size, int rgb) {
        // Nothing is drawn below half a pixel or when the tint's top byte (its alpha) is zero, so
        // a bare 0xRRGGBB color draws nothing.
        if (size <= 0.5f || (rgb >>> 24) == 0) return;
        int index = icon.ordinal();
        // Example: SKULL has ordinal 8, so u = 0 and v = 32, which is the first cell of the second
        // row.
        int u = (index % COLS) * CELL;
        int v = (index / COLS) * CELL;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx - size / 2f, cy - size / 2f);
        pose.scale(size / CELL, size / CELL);
        graphics.blit(RenderPipelines.GUI_TEXTURED, ATLAS, 0, 0, u, v, CELL, CELL, CELL, CELL, ATLAS_W, ATLAS_H, rgb);
        pose.popMatrix();
    }

    /** Draws {@code icon} rotated 180°. */
    public static void drawFlipped(GuiGraphicsExtractor graphics, Icon icon, float cx, float cy, float size, int rgb) {
        if (size <= 0.5f || (rgb >>> 24) == 0) return;
        int index = icon.ordinal();
        int u = (index % COLS) * CELL;
        int v = (index / COLS) * CELL;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Pivoting at the far corner and rotating by π lands the 0..32 cell back on the same
        // centered square, upside down.
        pose.translate(cx + size / 2f, cy + size / 2f);
        pose.rotate((float) Math.PI);
        pose.scale(size / CELL, size / CELL);
        graphics.blit(RenderPipelines.GUI_TEXTURED, ATLAS, 0, 0, u, v, CELL, CELL, CELL, CELL, ATLAS_W, ATLAS_H, rgb);
        pose.popMatrix();
    }

    /** The icon that represents a module category. */
    public static Icon of(Category category) {
        // A null category falls back to SEARCH. The switch has no default, so any new Category
        // constant needs a case here.
        if (category == null) return Icon.SEARCH;
        return switch (category) {
            case COMBAT -> Icon.SWORDS;
            case HVH -> Icon.SKULL;
            case MOVEMENT -> Icon.WIND;
            case RENDER -> Icon.EYE;
            case COSMETICS -> Icon.SPARKLES;
            case WORLD -> Icon.PICKAXE;
            case PLAYER -> Icon.USER;
            case CLIENT -> Icon.SETTINGS;
        };
    }
}
