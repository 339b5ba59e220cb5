// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Feeds text to a sink one code point at a time. */
public final class StringDecomposer {
    private StringDecomposer() { }

    /** Feeds the text from {@code skip} on, each code point at its index; the stand-in reads no formatting codes. */
    public static boolean iterateFormatted(String text, int skip, Style style, Style resetStyle, FormattedCharSink sink) {
        for (int i = skip; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (!sink.accept(i, style, text.codePointAt(i))) return false;
        }
        return true;
    }
}
