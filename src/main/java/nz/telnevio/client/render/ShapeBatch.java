package nz.telnevio.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;

/**
 * Submits axis-aligned rects as one GUI render element instead of one element
 * per rect, for widget paths that draw many quads a frame.
 */
public final class ShapeBatch implements Draw2D.Rects {
    /** Six ints per rect: x0, y0, x1, y1, colour top, colour bottom. */
    private int[] data = new int[128 * 6];
    private int count;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public ShapeBatch() {
        reset();
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        gradient(x1, y1, x2, y2, color, color);
    }

    /**
     * A rect with its colours interpolated down the y axis. Empty or fully
     * transparent rects are skipped.
     */
    public void gradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        if (x1 == x2 || y1 == y2 || (colorTop >>> 24) == 0 && (colorBottom >>> 24) == 0) {
            return;
        }
        int offset = count * 6;
        if (offset + 6 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[offset] = x1;
        data[offset + 1] = y1;
        data[offset + 2] = x2;
        data[offset + 3] = y2;
        data[offset + 4] = colorTop;
        data[offset + 5] = colorBottom;
        count++;
        minX = Math.min(minX, x1);
        minY = Math.min(minY, y1);
        maxX = Math.max(maxX, x2);
        maxY = Math.max(maxY, y2);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void flush(GuiGraphicsExtractor extractor) {
        if (count == 0) {
            return;
        }
        float guiScale = Draw2D.guiScale();
        Matrix3x2f scaled = new Matrix3x2f(extractor.pose()).scale(1f / guiScale, 1f / guiScale);
        ScreenRectangle scissor = extractor.scissorStack.peek();
        // Bounds of the queued rects through the scaled pose, clipped to the scissor.
        ScreenRectangle bounds = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY)
            .transformMaxBounds(scaled);
        if (scissor != null) {
            bounds = scissor.intersection(bounds);
        }
        Batch batch = new Batch(Arrays.copyOf(data, count * 6), scaled, scissor, bounds);
        reset();
        if (bounds == null) {
            return;
        }
        extractor.guiRenderState.addGuiElement(batch);
    }

    private void reset() {
        count = 0;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    /** The queued rects as one GUI render element. */
    private record Batch(int[] rects, Matrix3x2f pose, ScreenRectangle scissorArea,
                         ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            int[] rects = this.rects;
            for (int i = 0; i < rects.length; i += 6) {
                float x0 = rects[i];
                float y0 = rects[i + 1];
                float x1 = rects[i + 2];
                float y1 = rects[i + 3];
                // Top colour on the top edge, bottom colour on the bottom edge.
                consumer.addVertexWith2DPose(pose, x0, y0).setColor(rects[i + 4]);
                consumer.addVertexWith2DPose(pose, x0, y1).setColor(rects[i + 5]);
                consumer.addVertexWith2DPose(pose, x1, y1).setColor(rects[i + 5]);
                consumer.addVertexWith2DPose(pose, x1, y0).setColor(rects[i + 4]);
            }
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }
    }
}
