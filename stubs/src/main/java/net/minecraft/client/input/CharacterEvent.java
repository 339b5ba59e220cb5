// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.input;

/** A typed character, as a Unicode code point. */
public record CharacterEvent(int codepoint) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Printable characters only; control characters are not typed into chat or fields. */
    public boolean isAllowedChatCharacter() {
        return !Character.isISOControl(codepoint);
    }
}
