// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing geometry. */
public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    @Override
    public String toString() {
        return name;
    }
}
