// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/** A named key binding: its bound key, whether it is down and the presses not yet consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final InputConstants.Type type;
    private final int code;
    private final Category category;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** The host's keyboard: sets every binding on this key down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL)
            if (mapping.type == key.getType() && mapping.code == key.getValue()) mapping.setDown(down);
    }

    public String getName() { return name; }

    public InputConstants.Type type() { return type; }

    public int code() { return code; }

    public Category category() { return category; }

    public boolean isDown() { return down; }

    /** Sets the key down or up; going down counts a press. */
    public void setDown(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }

    /** Takes one counted press, if any. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYBOARD && event.key() == code;
    }

    /** A group of key bindings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
