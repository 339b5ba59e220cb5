package nz.telnevio.client.render;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSink;

import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.ui.TextSwap;

/**
 * Wraps another FormattedCharSink so every character is fed at a mapped (swapped-text) position.
 */
public final class SwappedSink implements FormattedCharSink {
  private final FormattedCharSink reader;
  private final TextSwap swap;

  // Forward position mapper; null when mapping backward.
  private final TextSwap.Forward forward;

  private SwappedSink(TextSwap swap, FormattedCharSink reader, boolean forward) {
    this.reader = reader;
    this.swap = swap;
    // The forward mapper is taken once, when the sink is built.
    this.forward = forward ? swap.forward() : null;
  }

  public static SwappedSink forward(TextSwap swap, FormattedCharSink reader) {
    return new SwappedSink(swap, reader, true);
  }

  public static SwappedSink backward(TextSwap swap, FormattedCharSink reader) {
    return new SwappedSink(swap, reader, false);
  }

  // Null when the sink is already wrapped, so text is only swapped once.
  public static TextSwap wanted(String text, FormattedCharSink sink) {
    // An existing SwappedSink means the text is already mapped, so returning null keeps it from
    // being swapped a second time.
    return sink instanceof SwappedSink ? null : StreamerMode.swapName(text);
  }

  @Override
  public boolean accept(int raw, Style style, int codepoint) {
    // Positions advance by UTF-16 units, so a supplementary code point counts as 2.
    int mapped =
        forward != null ? forward.position(raw, Character.charCount(codepoint)) : swap.backward(raw, Character.charCount(codepoint));
    return reader.accept(mapped, style, codepoint);
  }
}
