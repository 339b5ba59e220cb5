// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The frame's renderer; the host sets its target, camera and light map. */
public class GameRenderer {
    public RenderTarget mainRenderTarget;
    public Camera mainCamera = new Camera();
    /** The level's light map: a texel for each sky and block light level. */
    public GpuTextureView levelLightmap = new GpuTextureView(new GpuTexture(() -> "Light map", 5, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public Camera mainCamera() { return mainCamera; }

    public GpuTextureView levelLightmap() { return levelLightmap; }

    /** The world's field of view this frame: the option's value. */
    public float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return Minecraft.getInstance().options.fov().get();
    }

    /** The held item in first person; the stand-in has no item art and draws nothing. */
    public void renderItemInHand(float partialTick) {
    }
}
