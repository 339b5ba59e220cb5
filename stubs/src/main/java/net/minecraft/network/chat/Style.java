// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.chat;

/** How text looks: its colour (null for the default) and font. */
public record Style(Integer color, FontDescription font) {
    public static final Style EMPTY = new Style(null, FontDescription.DEFAULT);

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, font); }

    public Style withFont(FontDescription font) { return new Style(color, font); }

    public FontDescription getFont() { return font; }
}
