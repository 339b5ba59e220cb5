// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

public class ChatComponent {
    /** The chat box width in GUI units for the width option (0..1). */
    public static int getWidth(double widthOption) {
        return (int) Math.round(widthOption * 320);
    }
}
