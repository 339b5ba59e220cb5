// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** Edits a server entry's name and address; done writes them into the entry, and done and cancel answer the callback. */
public class ManageServerScreen extends Screen {
    private final Screen lastScreen;
    private final BooleanConsumer callback;
    private final ServerData server;

    public ManageServerScreen(Screen lastScreen, Component title, BooleanConsumer callback, ServerData server) {
        super(title);
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.server = server;
    }

    @Override
    protected void init() {
        EditBox name = new EditBox(width / 2 - 100, 66, 200, 20, Component.translatable("manageServer.enterName"));
        EditBox ip = new EditBox(width / 2 - 100, 106, 200, 20, Component.translatable("manageServer.enterIp"));
        name.setValue(server.name);
        ip.setValue(server.ip);
        children.add(name);
        children.add(ip);
        children.add(Button.builder(Component.translatable("gui.done"), b -> {
            server.name = name.getValue();
            server.ip = ip.getValue();
            callback.accept(true);
        }).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
        children.add(Button.builder(Component.translatable("gui.cancel"), b -> callback.accept(false)).bounds(width / 2 - 100, height / 4 + 120, 200, 20).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
