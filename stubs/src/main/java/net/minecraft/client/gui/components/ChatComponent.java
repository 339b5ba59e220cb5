// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** The chat box width in GUI units for the width option (0..1). */
    public static int getWidth(double widthOption) {
        return (int) Math.round(widthOption * 320);
    }

    /** Adds a line to the chat; the stand-in shows no chat, so the line is dropped. */
    public void addMessage(Component message) {
    }

    /** Draws the chat lines; the stand-in has none to draw. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
    }
}
