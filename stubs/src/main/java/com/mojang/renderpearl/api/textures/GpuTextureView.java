// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.textures;

/** A view of a whole texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    /** Closed when it or its texture was closed. */
    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }
}
