// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown when the connection to a server is lost, with the reason. */
public class DisconnectedScreen extends Screen {
    public DisconnectedScreen(Component title) {
        super(title);
    }
}
