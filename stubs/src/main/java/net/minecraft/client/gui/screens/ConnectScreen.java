// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Shown while joining a server. The stand-in has no game server to join, so the screen stays
 * open holding the address; closing it returns to the screen it came from.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    public final ServerAddress address;
    public final ServerData server;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
                                       boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen(parent, address, server));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
