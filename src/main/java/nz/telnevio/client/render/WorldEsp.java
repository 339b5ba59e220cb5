package nz.telnevio.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import nz.telnevio.client.compat.Gpu;
import nz.telnevio.util.Perf;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws {@link Box}es and {@link Line}s in the world from FAPI level render events.
 *
 * <ul>
 *   <li>Its pipelines are registered programmatically and drawn in a render
 *       pass of their own on the main render target.
 *   <li>Each batch records into its own vertex rings, one for fills and one
 *       for lines.
 *   <li><b>Big, unchanging sources get their own batch.</b> A source whose
 *       box list is identical to last frame keeps its uploaded geometry and
 *       is rebuilt only when the camera has moved far enough or the line
 *       width changed.
 * </ul>
 */
public final class WorldEsp {

    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/worldesp");

    private static final Vector4f WHITE = new Vector4f(1.f, 1.f, 1.f, 1.f);
    private static final Vector3f NO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    /**
     * What counts as a source worth its own batch. Below this it stays with
     * the loose boxes.
     */
    private static final int KEEP_FROM = 48;
    /**
     * How far the camera may move before a kept source's batch is rebuilt.
     */
    private static final double RESORT_DISTANCE = 16.0;

    public record Box(AABB bounds, int outlineArgb, int fillArgb, float lineThickness) {}

    /**
     * A single segment between two world positions; {@code width()} is scaled
     * by the batch's width scale.
     */
    public record Line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {}

    /**
     * Contributes {@link Line}s each frame. Called on the render thread with
     * the camera state and the partial tick.
     */
    @FunctionalInterface
    public interface LineSource {
        void collect(List<Line> out, CameraRenderState camera, float partialTick);
    }

    /**
     * Geometry recorded relative to an origin and uploaded into its own
     * vertex rings, one for fills and one for lines.
     */
    private final class Batch {
        private VertexRing fillRing;
        private VertexRing lineRing;
        private VertexConsumer fill;
        private VertexConsumer line;
        private GpuBuffer fillVertices;
        private GpuBuffer lineVertices;
        private int fillIndices;
        private int lineIndices;
        /** The camera position the recorded coordinates are relative to. */
        private double ox;
        private double oy;
        private double oz;
        /**
         * How much a {@link Line}'s width is scaled.
         */
        private float widthScale;

        void begin(double cx, double cy, double cz, float widthScale) {
            ox = cx;
            oy = cy;
            oz = cz;
            this.widthScale = widthScale;
            // Rings are created on the first begin, which always comes after the pipelines are
            // registered. They are then reused by every later build of this batch.
            if (fillRing == null) {
                fillRing = new VertexRing(() -> "Temple.nz ESP", Gpu.vertexFormat(fillPipeline),
                        Gpu.topology(fillPipeline), 786432);
                lineRing = new VertexRing(() -> "Temple.nz ESP lines", Gpu.vertexFormat(linePipeline),
                        Gpu.topology(linePipeline), 786432);
            }
            fill = null;
            line = null;
        }

        void box(Box box) {
            AABB b = box.bounds();
            float x0 = (float) (b.minX - ox);
            float y0 = (float) (b.minY - oy);
            float z0 = (float) (b.minZ - oz);
            float x1 = (float) (b.maxX - ox);
            float y1 = (float) (b.maxY - oy);
            float z1 = (float) (b.maxZ - oz);
            int argb = box.fillArgb();
            // Zero alpha means no fill at all, not an invisible fill. No vertices are emitted for
            // it.
            if ((argb >>> 24) != 0) {
                // The consumer is opened only when something is written. A batch with no fills
                // then uploads nothing and its draw is skipped.
                if (fill == null) {
                    fill = fillRing.consumer();
                }
                VertexConsumer v = fill;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int bl = argb & 0xFF;
                int a = (argb >>> 24) & 0xFF;
                // Faces in order: +z, -z, -x, +x, +y, -y. Each is four vertices, so one filled box
                // is 24 vertices.
                quad(v, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, r, g, bl, a);
                quad(v, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, r, g, bl, a);
                quad(v, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, r, g, bl, a);
                quad(v, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, r, g, bl, a);
                quad(v, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, r, g, bl, a);
                quad(v, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r, g, bl, a);
            }
            int ol = box.outlineArgb();
            // An outline needs both visible alpha and a positive thickness.
            if ((ol >>> 24) != 0 && box.lineThickness() > 0F) {
                // Thickness is clamped to 1..3 before scaling.
                float width = Math.max(1.0F, Math.min(3.0F, box.lineThickness() * 100.0F)) * widthScale;
                // The twelve edges: four along x, then four along z, then four along y.
                segment(x0, y0, z0, x1, y0, z0, ol, width);
                segment(x0, y0, z1, x1, y0, z1, ol, width);
                segment(x0, y1, z0, x1, y1, z0, ol, width);
                segment(x0, y1, z1, x1, y1, z1, ol, width);
                segment(x0, y0, z0, x0, y0, z1, ol, width);
                segment(x1, y0, z0, x1, y0, z1, ol, width);
                segment(x0, y1, z0, x0, y1, z1, ol, width);
                segment(x1, y1, z0, x1, y1, z1, ol, width);
                segment(x0, y0, z0, x0, y1, z0, ol, width);
                segment(x1, y0, z0, x1, y1, z0, ol, width);
                segment(x0, y0, z1, x0, y1, z1, ol, width);
                segment(x1, y0, z1, x1, y1, z1, ol, width);
            }
        }

        void line(Line l) {
            segment((float) (l.x0() - ox), (float) (l.y0() - oy), (float) (l.z0() - oz),
                    (float) (l.x1() - ox), (float) (l.y1() - oy), (float) (l.z1() - oz),
                    l.argb(), l.width() * widthScale);
        }

        /**
         * Emits one line segment with its direction as the normal; zero-length
         * segments are skipped.
         */
        private void segment(float x0, float y0, float z0, float x1, float y1, float z1, int argb, float width) {
            float dx = x1 - x0;
            float dy = y1 - y0;
            float dz = z1 - z0;
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skipping avoids dividing by a near-zero length, which would give NaN or huge
            // normals. This also covers boxes that are flat along one axis.
            if (length < 1.0e-6F) {
                return;
            }
            // The unit direction is written as the normal on both vertices.
            float nx = dx / length;
            float ny = dy / length;
            float nz = dz / length;
            if (line == null) {
                line = lineRing.consumer();
            }
            VertexConsumer v = line;
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            int a = (argb >>> 24) & 0xFF;
            v.addVertex(x0, y0, z0).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(width);
            v.addVertex(x1, y1, z1).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(width);
        }

        void end() {
            // A null upload leaves the vertex buffer null and the index count at zero. draw()
            // checks for that.
            VertexRing.Upload fills = fill == null ? null : fillRing.upload();
            VertexRing.Upload lines = line == null ? null : lineRing.upload();
            fill = null;
            line = null;
            fillVertices = fills == null ? null : fills.vertices();
            fillIndices = fills == null ? 0 : fills.indexCount();
            lineVertices = lines == null ? null : lines.vertices();
            lineIndices = lines == null ? 0 : lines.indexCount();
        }

        void draw(Matrix4f view, double cx, double cy, double cz) {
            if (fillVertices == null && lineVertices == null) {
                return;
            }
            // Vertices are stored relative to the camera at build time, which keeps float
            // precision near the camera. The offset to the current camera is applied here. For
            // example, built at x = 1000 and drawn from x = 1010, this translates by -10. For the
            // frame batch the offset is always zero.
            drawMatrix.set(view).translate((float) (ox - cx), (float) (oy - cy), (float) (oz - cz));
            if (fillVertices != null) {
                execute(fillPipeline, fillVertices, fillIndices, drawMatrix);
            }
            if (lineVertices != null) {
                execute(linePipeline, lineVertices, lineIndices, drawMatrix);
            }
        }
    }

    /**
     * A box source with its current and previous lists, and a batch of its
     * own while its output stays the same between frames.
     */
    private final class Feed {
        final Consumer<List<Box>> source;
        List<Box> now = new ArrayList<>();
        List<Box> before = new ArrayList<>();
        /** Present only for a source big enough to keep. */
        Batch kept;
        /** Whether {@link #kept} already holds this frame's geometry. */
        boolean keptCurrent;

        Feed(Consumer<List<Box>> source) {
            this.source = source;
        }
    }

    private final List<Feed> feeds = new ArrayList<>();
    private final List<LineSource> lineSources = new ArrayList<>();
    /** Small or churning sources, re-recorded into the frame batch. */
    private final List<Box> loose = new ArrayList<>();
    /** Reused by the back-to-front fill ordering below. */
    private final List<Box> sorting = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final Batch frame = new Batch();
    private final Matrix4f drawMatrix = new Matrix4f();
    /**
     * The model-view matrix times the event's pose, used for every draw.
     */
    private final Matrix4f view = new Matrix4f();
    private RenderPipeline fillPipeline;
    private RenderPipeline linePipeline;
    /** Set once drawing throws; disables world ESP from then on. */
    private boolean failed;
    /** Cleared by each main draw; the late draw only runs while it is set. */
    private boolean late;
    /** The camera the late draw uses. */
    private CameraRenderState lateCamera;

    public void register() {
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(context -> {
            Gpu.outsidePass(() -> draw(context));
        });
        LevelRenderEvents.END_MAIN.register(context -> {
            Gpu.outsidePass(this::drawLate);
        });
    }

    /**
     * Registers a box source, polled every frame. Boxes with zero fill alpha
     * are drawn as outlines only.
     */
    public void addSource(Consumer<List<Box>> source) {
        feeds.add(new Feed(source));
    }

    /**
     * Registers a line source, polled every frame.
     */
    public void addLineSource(LineSource source) {
        lineSources.add(source);
    }

    /**
     * Runs after translucent terrain: sets up the view matrix and draws every
     * source.
     */
    private void draw(LevelRenderContext context) {
        // Cleared before the failed check, so a pending late draw never outlives a main draw.
        late = false;
        if (failed) {
            return;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        // view = model-view × the event's pose, applied to every batch drawn this frame.
        view.set(Gpu.modelView()).mul(context.poseStack().last().pose());
        long t = TIMER.begin();
        draw(camera);
        TIMER.end(t);
    }

    /**
     * The main and late draws are timed under the same section.
     */
    private static final Perf.Section TIMER = Perf.section("world esp");

    /**
     * Runs at the end of the main pass and draws again with {@link #lateCamera}
     * if a late draw is pending.
     */
    private void drawLate() {
        if (!late || failed || lateCamera == null) {
            return;
        }
        late = false;
        long t = TIMER.begin();
        draw(lateCamera);
        TIMER.end(t);
    }

    private void draw(CameraRenderState camera) {
        loose.clear();
        // lines is rebuilt every frame, and build() reads it only for the frame batch.
        lines.clear();
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean any = false;
        // Swap each feed's lists and refill the current one, keeping the
        // previous frame's list for comparison.
        for (Feed feed : feeds) {
            List<Box> scratch = feed.before;
            feed.before = feed.now;
            feed.now = scratch;
            scratch.clear();
            try {
                // A throwing source is only logged. Boxes it added before throwing are still
                // drawn, and it is polled again next frame.
                feed.source.accept(scratch);
            } catch (RuntimeException e) {
                LOGGER.error("ESP source failed", e);
            }
            any |= !scratch.isEmpty();
        }
        for (LineSource source : lineSources) {
            try {
                source.collect(lines, camera, partialTick);
            } catch (RuntimeException e) {
                LOGGER.error("ESP line source failed", e);
            }
        }
        // Nothing to draw, so no pipelines are registered and no pass is opened.
        if (!any && lines.isEmpty()) {
            return;
        }
        try {
            // Pipelines are registered on the first frame that has something to draw. Both have no
            // depth-stencil state.
            if (fillPipeline == null) {
                fillPipeline = RenderPipelines.register(
                        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                                .withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/esp"))
                                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                                .withDepthStencilState(java.util.Optional.empty())
                                .build());
                // Lines are drawn two-sided.
                linePipeline = RenderPipelines.register(
                        RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                                .withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/esp_lines"))
                                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                                .withDepthStencilState(java.util.Optional.empty())
                                .withCull(false)
                                .build());
            }
            double cx = camera.pos.x;
            double cy = camera.pos.y;
            double cz = camera.pos.z;
            // A kept batch stores this value, so a change in window line width can be detected.
            float widthScale = Minecraft.getInstance().getWindow().getAppropriateLineWidth() / 2.5F;
            for (Feed feed : feeds) {
                List<Box> boxes = feed.now;
                // A source is kept only on the second consecutive frame with an identical list.
                // Any change drops it back to the loose boxes for that frame.
                if (boxes.size() >= KEEP_FROM && same(boxes, feed.before)) {
                    // Kept geometry is rebuilt only when stale, when the width
                    // scale changed, or when the camera moved past RESORT_DISTANCE.
                    Batch batch = feed.kept;
                    if (batch == null) {
                        batch = feed.kept = new Batch();
                    }
                    double dx = cx - batch.ox;
                    double dy = cy - batch.oy;
                    double dz = cz - batch.oz;
                    // Width scale is compared exactly, so any change in the window's line width
                    // rebuilds.
                    if (!feed.keptCurrent || batch.widthScale != widthScale
                            || dx * dx + dy * dy + dz * dz > RESORT_DISTANCE * RESORT_DISTANCE) {
                        build(batch, boxes, cx, cy, cz, widthScale);
                        feed.keptCurrent = true;
                    }
                    batch.draw(view, cx, cy, cz);
                } else {
                    // Clearing this forces a rebuild when the source is kept again. Otherwise a
                    // batch recorded for an older box list would be drawn.
                    feed.keptCurrent = false;
                    loose.addAll(boxes);
                }
            }
            // Line-only frames have no loose boxes but still need the frame batch.
            if (!loose.isEmpty() || !lines.isEmpty()) {
                build(frame, loose, cx, cy, cz, widthScale);
                frame.draw(view, cx, cy, cz);
            }
        } catch (RuntimeException e) {
            // One failure disables ESP rather than logging every frame.
            failed = true;
            LOGGER.error("World ESP failed; disabling in-world ESP", e);
        }
    }

    private static boolean same(List<Box> a, List<Box> b) {
        int size = a.size();
        if (size != b.size()) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            // Comparison is by reference, so a source must hand back the same Box instances to
            // keep its batch. Equal records that are newly built count as a change and send the
            // source to the loose list.
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records one batch's geometry, sorting its boxes back to front first when
     * their fill colours differ.
     */
    private void build(Batch batch, List<Box> boxes, double cx, double cy, double cz, float widthScale) {
        batch.begin(cx, cy, cz, widthScale);
        List<Box> fills = boxes;
        // Sorting is skipped when every visible fill shares one colour. Blending one colour over
        // itself gives the same result in either order.
        if (boxes.size() > 1 && mixedFills(boxes)) {
            sorting.clear();
            sorting.addAll(boxes);
            // Farthest first, compared by squared centre distance, so nearer translucent fills
            // blend over farther ones.
            sorting.sort((a, b) -> Double.compare(
                    distance(b.bounds(), cx, cy, cz),
                    distance(a.bounds(), cx, cy, cz)));
            fills = sorting;
        }
        int nb = fills.size();
        for (int i = 0; i < nb; i++) {
            batch.box(fills.get(i));
        }
        // The shared sorting list is emptied so it holds no boxes between frames.
        sorting.clear();
        // Only the frame batch carries lines.
        if (batch == frame) {
            int nl = lines.size();
            for (int i = 0; i < nl; i++) {
                batch.line(lines.get(i));
            }
        }
        batch.end();
    }

    private static boolean mixedFills(List<Box> boxes) {
        int first = 0;
        int n = boxes.size();
        for (int i = 0; i < n; i++) {
            int argb = boxes.get(i).fillArgb();
            if ((argb >>> 24) != 0) {
                // Zero is a safe "unset" marker here. Any fill reaching this point has non-zero
                // alpha, so its value is never 0.
                if (first == 0) {
                    first = argb;
                } else if (argb != first) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double distance(AABB b, double cx, double cy, double cz) {
        double dx = (b.minX + b.maxX) * 0.5 - cx;
        double dy = (b.minY + b.maxY) * 0.5 - cy;
        double dz = (b.minZ + b.maxZ) * 0.5 - cz;
        return dx * dx + dy * dy + dz * dz;
    }

    private void execute(RenderPipeline pipeline, GpuBuffer vertices, int indexCount, Matrix4f modelView) {
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(modelView), WHITE, NO_OFFSET, IDENTITY_TEX);
        // Indices come from a sequential buffer for the pipeline's topology, sized to this
        // upload's index count.
        RenderSystem.AutoStorageIndexBuffer auto = Gpu.sequentialBuffer(Gpu.topology(pipeline));
        GpuBuffer indices = auto.getBuffer(indexCount);
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Each execute opens its own render pass on the main target's colour and depth views,
        // without clearing.
        try (RenderPass pass = Gpu.openPass(RenderSystem.getDevice().createCommandEncoder(), () -> "Temple.nz ESP",
                target.getColorTextureView(), java.util.Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(Gpu.pipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            Gpu.vertices(pass, vertices);
            pass.setIndexBuffer(indices, auto.type());
            Gpu.drawIndexed(pass, indexCount, 0, 0);
        }
    }

    // The four corners of one face, all in one colour.
    private static void quad(VertexConsumer v, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3, int r, int g, int b, int a) {
        v.addVertex(x0, y0, z0).setColor(r, g, b, a);
        v.addVertex(x1, y1, z1).setColor(r, g, b, a);
        v.addVertex(x2, y2, z2).setColor(r, g, b, a);
        v.addVertex(x3, y3, z3).setColor(r, g, b, a);
    }
}
