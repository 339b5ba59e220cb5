// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player model showing a skin; dragging turns it. The model itself is not drawn by the stand-in. */
public class PlayerSkinWidget extends AbstractWidget {
    private final Supplier<PlayerSkin> skin;
    private float rotationY;

    public PlayerSkinWidget(int width, int height, Object models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.literal(""));
        this.skin = skin;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        rotationY += (float) dx * 2.5F;
        return true;
    }
}
