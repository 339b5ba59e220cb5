package nz.telnevio.client.render;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * The client's two text faces (Inter Medium and SemiBold, under assets/templenz/font) and text
 * styled in them. Each face also comes rastered for larger on-screen sizes, picked by
 * {@link #sized}, so big text stays sharp.
 */
public final class Fonts {
    public static final FontDescription MEDIUM = font("inter_medium");
    public static final FontDescription SEMIBOLD = font("inter_semibold");

    /** The largest on-screen line height, in device pixels, each raster serves: the face itself, then _32 and _64. */
    private static final int[] RASTERS = {16, 32, 64};
    private static final Map<FontDescription, FontDescription[]> SIZES = Map.of(
            MEDIUM, new FontDescription[] {MEDIUM, font("inter_medium_32"), font("inter_medium_64")},
            SEMIBOLD, new FontDescription[] {SEMIBOLD, font("inter_semibold_32"), font("inter_semibold_64")});

    private Fonts() {}

    private static FontDescription font(String name) {
        return new FontDescription.Resource(Identifier.fromNamespaceAndPath("templenz", name));
    }

    /** {@code text} in {@code font}. */
    public static Component text(String text, FontDescription font) {
        return Component.literal(text).withStyle(Style.EMPTY.withFont(font));
    }

    /** The width of {@code text} drawn at {@code size}, where size 16 is the font's own scale. */
    public static float width(String text, FontDescription font, float size) {
        return Minecraft.getInstance().font.width(text(text, font)) * size / 16f;
    }

    /** A widget label restyled in the client's face, SemiBold when {@code bold}, keeping its colour. */
    public static Component widget(Component message, boolean bold) {
        return Component.literal(message.getString()).withStyle(message.getStyle().withFont(bold ? SEMIBOLD : MEDIUM));
    }

    /** The raster of {@code font} for text {@code pixels} device pixels tall; other fonts are returned as they are. */
    public static FontDescription sized(FontDescription font, float pixels) {
        FontDescription[] sizes = SIZES.get(font);
        if (sizes == null) return font;
        for (int i = 0; i < RASTERS.length - 1; i++) {
            if (pixels <= RASTERS[i]) return sizes[i];
        }
        return sizes[RASTERS.length - 1];
    }
}
