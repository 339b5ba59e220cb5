// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.literal("");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() { }
}
