// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.chat;


import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A piece of chat text: its contents and style. */
public class Component {
    private final Contents contents;
    private Style style = Style.EMPTY;

    private Component(Contents contents) {
        this.contents = contents;
    }

    public static Component literal(String text) {
        return new Component(new Literal(text));
    }

    /** A translated text; the stand-in has no language files, so it reads as its key and arguments. */
    public static Component translatable(String key, Object... args) {
        return new Component(new TranslatableContents(key, args));
    }

    public Contents getContents() { return contents; }

    public Style getStyle() { return style; }

    public String getString() { return contents.text(); }

    public Component withStyle(Style style) {
        this.style = style;
        return this;
    }

    public Component withStyle(ChatFormatting format) {
        return withStyle(style.withColor(format.color()));
    }

    public Component withColor(int rgb) {
        return withStyle(style.withColor(rgb));
    }

    @Override
    public String toString() { return getString(); }

    /** What a component says. */
    public interface Contents {
        String text();
    }

    /** Plain text. */
    public record Literal(String text) implements Contents { }
}
