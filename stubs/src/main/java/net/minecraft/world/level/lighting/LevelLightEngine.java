// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

/** A level's light: the stand-in has full sky light and no block light everywhere. */
public class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        int value = layer == LightLayer.SKY ? 15 : 0;
        return pos -> value;
    }
}
