// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api;

/** Texel and vertex attribute formats, with their size in bytes. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    RGBA8_SNORM(4),
    RGB32_FLOAT(12),
    RG32_FLOAT(8),
    R32_FLOAT(4),
    RG16_SINT(4),
    D32_FLOAT(4);

    private final int size;

    GpuFormat(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }
}
