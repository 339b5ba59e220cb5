package nz.telnevio.client.compat;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Thin wrappers over the rendering engine, plus tracking of open render
 * passes and of whether an Iris shader pack is in use.
 */
public final class Gpu {

    /** True while a render pass is open. */
    private static boolean passOpen;
    /**
     * Work that had to wait because a render pass was open, to be done
     * the moment the pass closes.
     */
    private static final ArrayDeque<Runnable> DEFERRED = new ArrayDeque<>();
    /** Set while {@link #DEFERRED} is being emptied, so that a pass
     *  closing during the drain does not start a second one. */
    private static boolean draining;
    /** Whether Iris is loaded. */
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");
    /** Iris's API, reached through reflection so that Iris is not
     *  needed to compile or run. */
    private static Object irisApi;
    /**
     * Stays null if the lookup failed, and then shaderPackActive always answers false.
     */
    private static Method irisPackInUse;
    /**
     * Set before the lookup runs, so a failed lookup is logged once and never retried.
     */
    private static boolean irisLookedUp;
    /** When the pack was last asked about, on the monotonic clock. */
    private static long irisCheckedAt;
    /** Whether anything has asked at all, and what it was told. */
    private static boolean irisChecked;
    private static boolean irisPackCached;
    /** How many sequential indices are reserved up front for each topology. */
    private static final int RESERVED_INDICES = 524288;

    private Gpu() { }

    /** Whether Iris is installed, and so may split the main world pass. */
    public static boolean irisSplitsMainPass() {
        return IRIS;
    }

    /**
     * Whether a shader pack is in use right now.
     *
     * <p>The answer is cached for four milliseconds.
     */
    public static boolean shaderPackActive() {
        if (!IRIS) return false;
        // Iris's API is looked up once, on the first call only.
        if (!irisLookedUp) {
            irisLookedUp = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisPackInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LoggerFactory.getLogger("templenz/gpu")
                        .warn("Iris is installed but its API could not be reached; shader packs go unnoticed", e);
            }
        }
        if (irisPackInUse == null) return false;
        long now = System.nanoTime();
        // 4_000_000 ns is 4 ms. Comparing the difference of two nanoTime readings keeps working
        // even if the counter wraps.
        if (irisChecked && now - irisCheckedAt < 4_000_000L) return irisPackCached;
        // The timestamp is taken before the call, so a failing call is also cached for 4 ms rather
        // than retried every frame.
        irisCheckedAt = now;
        irisChecked = true;

        try {
            // A null or non-Boolean result counts as no pack.
            irisPackCached = Boolean.TRUE.equals(irisPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException e) {
            irisPackCached = false;
        }
        return irisPackCached;
    }

    /**
     * Runs the work — now if no render pass is open, otherwise the
     * moment the open pass closes.
     */
    public static void outsidePass(Runnable work) {
        // Queued work runs in arrival order. Work passed in while the queue drains, with no pass
        // open, runs at once, ahead of what is still queued.
        if (passOpen) DEFERRED.add(work);
        else work.run();
    }

    /** Called the moment a render pass opens. */
    public static void passOpened() {
        // This is a flag, not a count: one passClosed clears it however many passOpened calls came
        // before.
        passOpen = true;
    }

    /**
     * Called the moment the open render pass closes, doing now the
     * work that arrived while it was open.
     */
    public static void passClosed() {
        // Cleared first, so work run below that calls outsidePass runs directly instead of
        // queueing again.
        passOpen = false;
        // A pass opened and closed by a piece of work lands here mid-drain. It returns, and the
        // outer loop carries on with the rest.
        if (draining) return;
        draining = true;
        try {
            Runnable work;
            // Stops as soon as a piece opens a pass itself; the rest
            // waits for that pass to close.
            while (!passOpen && (work = DEFERRED.poll()) != null) {
                try {
                    // A failing piece is logged and the rest still run. Errors other than
                    // RuntimeException propagate, and the finally block still resets draining.
                    work.run();
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("templenz/gpu").error("Deferred render work failed", e);
                }
            }
        } finally {
            draining = false;
        }
    }

    // Pipeline accessors.
    public static CompiledRenderPipeline pipeline(RenderPipeline pipeline) {
        return RenderSystem.getCompiledPipeline(pipeline);
    }

    /**
     * Builds the program ahead of the frame that first needs it.
     *
     * @return whether the program has been built (false if it could
     *         not be compiled)
     */
    public static boolean precompile(RenderPipeline pipeline) {
        try {
            // A null result means the program is not available.
            return RenderSystem.getCompiledPipelineNullable(pipeline) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
    public static List<ColorTargetState> colorTargets(RenderPipeline pipeline) {
        return pipeline.getColorTargetStates();
    }
    public static List<VertexFormat> vertexBindings(RenderPipeline pipeline) {
        return pipeline.getVertexFormatBindings();
    }
    public static VertexFormat vertexFormat(RenderPipeline pipeline) {
        // Only the first binding. Pipelines with several bindings need vertexBindings.
        return pipeline.getVertexFormatBinding(0);
    }
    public static PrimitiveTopology topology(RenderPipeline pipeline) {
        return pipeline.getPrimitiveTopology();
    }
    public static @Nullable DepthStencilState depthStencil(RenderPipeline pipeline) {
        return pipeline.getDepthStencilState();
    }
    public static List<BindGroupLayout> bindGroupLayouts(RenderPipeline pipeline) {
        return pipeline.getBindGroupLayouts();
    }
    public static Identifier vertexShader(RenderPipeline pipeline) {
        return pipeline.getShaders().get(ShaderType.VERTEX);
    }
    public static Identifier fragmentShader(RenderPipeline pipeline) {
        return pipeline.getShaders().get(ShaderType.FRAGMENT);
    }

    // A colour target, with an optional depth attachment.
    public static TextureTarget textureTarget(String label, int width, int height,
                                              boolean depth, GpuFormat colorFormat) {
        // The depth attachment is D32_FLOAT when asked for. Null means none.
        return new TextureTarget(label, width, height, colorFormat,
                depth ? GpuFormat.D32_FLOAT : null);
    }

    public static GpuTexture createTexture(Supplier<String> label, int usage,
                                           GpuFormat format, int width, int height, int depth, int mips) {
        return RenderSystem.getDevice().createTexture(label, usage, format, width, height, depth, mips);
    }
    public static GpuFormat format(GpuTexture texture) {
        return texture.getFormat();
    }

    /** Whether clip space has depth running 0..1 rather than -1..1. */
    public static boolean depthZeroToOne() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
    }

    // Recording.
    public static RenderPass openPass(CommandEncoder encoder, Supplier<String> label,
                                      GpuTextureView colour, Optional<Vector4fc> background) {
        return encoder.createRenderPass(label, colour, background);
    }
    public static RenderPass openPass(CommandEncoder encoder, Supplier<String> label,
                                      GpuTextureView colour, Optional<Vector4fc> background,
                                      @Nullable GpuTextureView depth, OptionalDouble depthClear) {
        return encoder.createRenderPass(label, colour, background, depth, depthClear);
    }
    public static void clear(CommandEncoder encoder, GpuTexture texture, Vector4fc pixel) {
        encoder.clearColorTexture(texture, pixel);
    }
    public static void clearDepthFar(CommandEncoder encoder, GpuTexture texture) {
        // 0 is far under the reversed depth range.
        encoder.clearDepthTexture(texture, 0.0);
    }
    public static void vertices(RenderPass pass, GpuBuffer buffer) {
        // Binds the whole buffer to slot 0.
        pass.setVertexBuffer(0, buffer.slice());
    }
    /** Draws one triangle covering the whole screen. */
    public static void drawFullscreen(RenderPass pass) {
        pass.draw(3, 1, 0, 0);
    }
    public static void drawIndexed(RenderPass pass, int indexCount, int baseIndex, int baseVertex) {
        // Always one instance, starting at instance 0.
        pass.drawIndexed(indexCount, 1, baseIndex, baseVertex, 0);
    }
    /**
     * Makes sure that the shared sequential index buffers hold at least
     * {@link #RESERVED_INDICES} indices for quads, triangles and lines.
     */
    public static void reserveSequentialIndices() {
        // Each topology's shared buffer is asked for 524288 indices up front.
        for (PrimitiveTopology topology : new PrimitiveTopology[]
                {PrimitiveTopology.QUADS, PrimitiveTopology.TRIANGLES, PrimitiveTopology.LINES}) {
            sequentialBuffer(topology).getBuffer(RESERVED_INDICES);
        }
    }

    public static RenderSystem.AutoStorageIndexBuffer sequentialBuffer(PrimitiveTopology topology) {
        return RenderSystem.getSequentialBuffer(topology);
    }

    /** A texture rebuilt wholesale from a block of RGBA pixels. */
    public static void writeRgba(GpuTexture texture, ByteBuffer pixels, int width, int height) {
        // Same call as writeRgbaRect, with the rectangle placed at 0,0. A fresh command encoder is
        // made for each write.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, pixels, 0, 0, 0, 0, width, height);
    }

    /** A rectangle updated from a block of RGBA pixels. */
    public static void writeRgbaRect(GpuTexture texture, ByteBuffer pixels,
                                     int x, int y, int width, int height) {
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, pixels, 0, 0, x, y, width, height);
    }
    public static BufferBuilder bufferBuilder(ByteBufferBuilder into, PrimitiveTopology topology,
                                              VertexFormat format) {
        return new BufferBuilder(into, topology, format);
    }
    public static void blit(GuiGraphicsExtractor extractor, GpuTextureView texture, GpuSampler sampler,
                            int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
        extractor.blit(texture, sampler, x0, y0, x1, y1, u0, v0, u1, v1);
    }
    public static Matrix4f modelView() {
        return RenderSystem.getModelViewMatrixCopy();
    }
}
