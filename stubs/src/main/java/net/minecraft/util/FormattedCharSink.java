// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes text one code point at a time, with its position and style; false stops the feed. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codepoint);
}
