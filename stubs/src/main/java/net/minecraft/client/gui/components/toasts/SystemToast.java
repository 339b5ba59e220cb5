// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A toast with a title and a message. */
public class SystemToast implements Toast {
    public final Component title;
    public final Component message;

    public SystemToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public static void onWorldAccessFailure(Minecraft minecraft, String levelId) {
        minecraft.gui.toasts.addToast(new SystemToast(Component.translatable("selectWorld.access_failure"), Component.literal(levelId)));
    }

    public static void onWorldDeleteFailure(Minecraft minecraft, String levelId) {
        minecraft.gui.toasts.addToast(new SystemToast(Component.translatable("selectWorld.delete_failure"), Component.literal(levelId)));
    }
}
