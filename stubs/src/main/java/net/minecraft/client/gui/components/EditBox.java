// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

/** A text field: typed characters are added to its value while it has focus. */
public class EditBox extends AbstractWidget {
    private String value = "";

    public EditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!event.isAllowedChatCharacter()) return false;
        value += event.codepointAsString();
        return true;
    }
}
