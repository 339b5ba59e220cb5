// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/** Bind group layouts shared by several pipelines. */
public final class BindGroupLayouts {
    /** One sampled input texture. */
    public static final BindGroupLayout IN_SAMPLER = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER).build();

    private BindGroupLayouts() {
    }
}
