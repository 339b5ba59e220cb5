// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

/** An entity's state as extracted for one frame. */
public class EntityRenderState {
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
    public int lightCoords;
}
