/*
 * Builds a texture on the first view() call and returns the same view on every later call. Each
 * finish from Finishes.all() fills one column with its ramp colours and material factors. The
 * pixels are staged in a native buffer in row-major RGBA8 order, uploaded once, then freed.
 */
package nz.telnevio.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.system.MemoryUtil;

import nz.telnevio.client.compat.Gpu;
import nz.telnevio.cosmetic.Finish;
import nz.telnevio.cosmetic.Finishes;

/**
 * The finishes table the mesh shader samples: one column per finish (its {@link Finishes#index}),
 * rows 0 to 2 its colour ramp, row 3 roughness, metalness, transmission and subsurface, row 4 sheen,
 * clearcoat and iridescence. Built on first use.
 */
public final class FinishTable {
    /**
     * Sets both the texture height and the staging buffer size.
     */
    private static final int ROWS = 5;
    private static GpuTexture texture;
    private static GpuTextureView view;

    private FinishTable() {}

    public static GpuTextureView view() {
        if (view == null) {
            texture = Gpu.createTexture(() -> "Temple.nz finish table", 13, GpuFormat.RGBA8_UNORM,
                    Finishes.CAPACITY, ROWS, 1, 1);
            // Sized for CAPACITY columns; only the first all.size() columns are written below.
            ByteBuffer pixels = MemoryUtil.memAlloc(Finishes.CAPACITY * ROWS * 4);
            try {
                List<Finish> all = Finishes.all();
                // Requires all.size() to be at most CAPACITY, or put indexes past the buffer and
                // throws.
                for (int column = 0; column < all.size(); column++) {
                    Finish f = all.get(column);
                    for (int row = 0; row < 3; row++) {
                        int argb = f.ramp()[row];
                        // ARGB is split into RGBA; >>> keeps alpha within 0 to 255 where >> would
                        // sign-extend it, so 0x80FF0000 gives 255, 0, 0, 128.
                        put(pixels, column, row, argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
                    }
                    put(pixels, column, 3, unit(f.roughness()), unit(f.metalness()), unit(f.transmission()), unit(f.subsurface()));
                    // Only three factors share this row, so alpha is fixed at 255.
                    put(pixels, column, 4, unit(f.sheen()), unit(f.clearcoat()), unit(f.iridescence()), 255);
                }
                Gpu.writeRgba(texture, pixels, Finishes.CAPACITY, ROWS);
            } finally {
                // Runs even if the upload throws, so the native buffer is freed on every path.
                MemoryUtil.memFree(pixels);
            }
            view = RenderSystem.getDevice().createTextureView(texture);
        }
        return view;
    }

    private static int unit(float value) {
        // Clamps to 0 to 1 and then scales, so 0.5 becomes 128 (127.5 rounds up) and -0.2 becomes
        // 0.
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    private static void put(ByteBuffer pixels, int column, int row, int r, int g, int b, int a) {
        // Row-major layout: with a CAPACITY of 64, row 3, column 2 starts at byte (3·64+2)·4 =
        // 776.
        int at = (row * Finishes.CAPACITY + column) * 4;
        pixels.put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b).put(at + 3, (byte) a);
    }
}
