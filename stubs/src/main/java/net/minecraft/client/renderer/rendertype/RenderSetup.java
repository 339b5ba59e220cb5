// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

/** How a render type draws: the textures it binds, by sampler name. */
public class RenderSetup {
    final Map<String, Object> textures = new LinkedHashMap<>();
}
