// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A box on a screen with a message; it draws itself and takes clicks inside it. */
public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    protected boolean isHovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isActive() {
        return visible && active;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isHoveredOrFocused() {
        // Focus is not counted here, unlike the game, which also returns true for a focused
        // widget.
        return isHovered;
    }

    protected boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Hover ignores the scissor area here; the game also requires the pointer to lie inside
        // the current clip.
        isHovered = contains(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** A plain box with the message centred in it. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, active ? 0xFF404040 : 0xFF202020);
        if (message != null) extractScrollingStringOverContents(graphics, message);
    }

    /** Draws the label centred in the box. */
    protected void extractScrollingStringOverContents(GuiGraphicsExtractor graphics, Component message) {
        var font = Minecraft.getInstance().font;
        graphics.text(font, message, x + (width - font.width(message)) / 2, y + (height - font.lineHeight) / 2,
            active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button counts here and no click sound plays, while the game's widgets accept
        // only the left button by default and play one.
        if (!isActive() || !contains(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
    }
}
