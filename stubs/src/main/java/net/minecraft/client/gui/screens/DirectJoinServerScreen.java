// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** Asks for an address to join; join and cancel answer the callback. */
public class DirectJoinServerScreen extends Screen {
    private final Screen lastScreen;
    private final BooleanConsumer callback;
    private final ServerData server;

    public DirectJoinServerScreen(Screen lastScreen, BooleanConsumer callback, ServerData server) {
        super(Component.translatable("selectServer.direct"));
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.server = server;
    }

    @Override
    protected void init() {
        children.add(Button.builder(Component.translatable("selectServer.select"), b -> callback.accept(true)).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
        children.add(Button.builder(Component.translatable("gui.cancel"), b -> callback.accept(false)).bounds(width / 2 - 100, height / 4 + 120, 200, 20).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
