// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import nz.telnevio.client.mixin.ContainerScreenAccessor;

/** A screen over a container menu, its panel centred; implements the project's accessor as its mixin does. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements ContainerScreenAccessor {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    /** The slot under the mouse; the stand-in lays out no slots, so it stays null. */
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public int temple$leftPos() { return leftPos; }

    @Override
    public int temple$topPos() { return topPos; }

    @Override
    public int temple$imageWidth() { return imageWidth; }
}
