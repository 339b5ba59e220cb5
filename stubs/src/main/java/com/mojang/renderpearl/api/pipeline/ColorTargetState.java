// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** A colour attachment: its blending, format and channel write mask (15 writes all four). */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, 15);
    }
}
