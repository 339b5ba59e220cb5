/*
 * Gathers glowing draws into an offscreen target, blurs them, and adds the result back onto the
 * main frame. After opaque terrain, begin clears a full-size target to transparent black, copies
 * the scene's depth into it and opens a window in which active() hands that target to glowing
 * draws. After translucent features, finish uploads spread and intensity as one uniform,
 * ping-pongs two blur rounds through two half-size targets and composites the last one additively
 * onto the main target. All state is static and shared by both hooks; finish does work only after
 * a begin that succeeded, and any exception turns the effect off for the rest of the run.
 */
package nz.telnevio.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.compat.Gpu;

import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared buffer glow effects draw into: it is cleared after opaque terrain, filled by the glowing parts,
 * then blurred at half resolution with separable horizontal and vertical passes and composited back onto the
 * main target with additive blending. Every glow user registers through {@link #addUser}; the work runs only
 * while some user wants it, and any failure disables the feature so the world draws unglowed.
 */
public final class GlowBuffer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/glow");
    /**
     * Room for exactly one std140 vec4: spread, intensity and two zero pads.
     */
    private static final int CONFIG_BYTES = 16;

    private static TextureTarget glow;
    private static TextureTarget half;
    private static TextureTarget halfB;
    private static RenderPipeline blurH;
    private static RenderPipeline blurV;
    private static RenderPipeline composite;
    private static GpuBuffer config;
    /**
     * Staging memory for the uniform upload, reused every frame instead of allocating.
     */
    private static final ByteBuffer CONFIG = ByteBuffer.allocateDirect(CONFIG_BYTES).order(ByteOrder.nativeOrder());
    /**
     * Once set, wanted() is false from then on; nothing in this class clears it.
     */
    private static boolean failed;
    /**
     * True only between a begin that finished its clear and depth copy and the matching finish.
     */
    private static boolean prepared;

    /** The glow target while this frame's glow is being gathered, otherwise {@code null}. */
    public static RenderTarget active() {
        // Outside that window glow draws get null, so they cannot write to a target nobody will
        // blur.
        return prepared ? glow : null;
    }
    private static final List<BooleanSupplier> USERS = new ArrayList<>();
    private static float spread = 1.0F;
    private static float intensity = 1.0F;

    private GlowBuffer() {
    }

    /**
     * Registers a glow user. The feature comes up only while at least one user wants it, so the whole pass
     * costs nothing otherwise.
     */
    public static void addUser(final BooleanSupplier wanted) {
        // Users are never removed, and duplicates are kept and polled each frame.
        USERS.add(wanted);
    }

    /** Sets the glow's radius and brightness; by default both are {@code 1}. */
    public static void style(final float glowSpread, final float glowIntensity) {
        spread = glowSpread;
        intensity = glowIntensity;
    }

    public static void register() {
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(
                (LevelRenderEvents.AfterOpaqueTerrain) ctx -> Gpu.outsidePass(GlowBuffer::begin));
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(
                (LevelRenderEvents.AfterTranslucentFeatures) ctx -> Gpu.outsidePass(GlowBuffer::finish));
    }

    private static boolean wanted() {
        // The permanent failure flag is checked first, so a failed run never queries shader
        // support.
        if (failed || !ShaderSupport.ok(ShaderSupport.Effect.GLOW) || Gpu.shaderPackActive()) {
            return false;
        }
        // The first user that answers true ends the loop; the remaining suppliers are not polled.
        for (final BooleanSupplier user : USERS) {
            if (user.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void begin() {
        // Reset up front so a frame that no longer wants glow leaves active() returning null.
        prepared = false;
        if (!wanted()) {
            return;
        }
        try {
            final RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            ensure(main.width, main.height);
            Gpu.clear(RenderSystem.getDevice().createCommandEncoder(), glow.getColorTexture(),
                    new Vector4f(0.0F, 0.0F, 0.0F, 0.0F));
            // Gives the glow target the scene's depth so glowing parts can be depth-tested against
            // the world already drawn.
            glow.copyDepthFrom(main);
            prepared = true;
        } catch (final RuntimeException e) {
            fail("could not prepare the glow buffer", e);
        }
    }

    private static void finish() {
        if (!prepared) {
            return;
        }
        // Cleared before the GPU work, so an exception still ends the window.
        prepared = false;
        try {
            final RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // The first clear starts the write at position 0; the second rewinds after the builder
            // has advanced, so the upload sends all 16 bytes.
            CONFIG.clear();
            Std140Builder.intoBuffer(CONFIG).putVec4(spread, intensity, 0.0F, 0.0F);
            CONFIG.clear();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(config.slice(), CONFIG);
            // two rounds of separable blur at half resolution, then composite onto the main target
            pass(blurH, glow, half);
            pass(blurV, half, halfB);
            pass(blurH, halfB, half);
            pass(blurV, half, halfB);
            pass(composite, halfB, main);
        } catch (final RuntimeException e) {
            fail("could not blur the glow", e);
        }
    }

    private static void pass(final RenderPipeline pipeline, final RenderTarget in, final RenderTarget out) {
        // The try-with-resources closes the pass even when a call inside it throws.
        try (final RenderPass pass = Gpu.openPass(RenderSystem.getDevice().createCommandEncoder(), () -> "Temple glow",
                out.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(Gpu.pipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            // Every pass binds the same buffer, so spread and intensity reach both blur directions
            // and the composite.
            pass.setUniform("GlowConfig", config);
            pass.setUniform("InSampler", in.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            Gpu.drawFullscreen(pass);
        }
    }

    /** Builds the passes and the config buffer on first use, and sizes the glow targets to the frame. */
    private static void ensure(final int width, final int height) {
        // Cheap after the first frame, because pipelines() builds only while blurH is null.
        pipelines();
        if (config == null) {
            config = RenderSystem.getDevice().createBuffer(() -> "Temple glow config", 136, CONFIG_BYTES);
        }
        // The max keeps a 1-pixel dimension from halving to 0; a 1920x1080 frame gives 960x540
        // half targets.
        final int halfW = Math.max(1, width / 2), halfH = Math.max(1, height / 2);
        if (glow == null) {
            glow = Gpu.textureTarget("Temple glow", width, height, true, GpuFormat.RGBA8_UNORM);
            half = Gpu.textureTarget("Temple glow half", halfW, halfH, false, GpuFormat.RGBA8_UNORM);
            halfB = Gpu.textureTarget("Temple glow half B", halfW, halfH, false, GpuFormat.RGBA8_UNORM);
        } else if (glow.width != width || glow.height != height) {
            glow.resize(width, height);
            half.resize(halfW, halfH);
            halfB.resize(halfW, halfH);
        }
    }

    /**
     * Both blur directions share one fragment shader and differ only by the HORIZONTAL define;
     * additive blending is asked for only by the composite.
     */
    private static RenderPipeline build(final String name, final String fragment, final boolean horizontal,
            final boolean additive) {
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/" + name))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("templenz", fragment))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withBindGroupLayout(BindGroupLayout.builder().withUniform("GlowConfig", UniformType.UNIFORM_BUFFER).build())
                .withColorTargetState(new ColorTargetState(additive ? Optional.of(BlendFunction.ADDITIVE) : Optional.empty(),
                        GpuFormat.RGBA8_UNORM, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
        if (horizontal) {
            builder.withShaderDefine("HORIZONTAL");
        }
        return RenderPipelines.register(builder.build());
    }

    /** The glow pipelines, built on first use. */
    public static List<RenderPipeline> pipelines() {
        // All three are assigned together, so testing blurH alone covers the set.
        if (blurH == null) {
            blurH = build("glow_blur_h", "core/glow_blur", true, false);
            blurV = build("glow_blur_v", "core/glow_blur", false, false);
            composite = build("glow_composite", "core/glow_composite", false, true);
        }
        return List.of(blurH, blurV, composite);
    }

    private static void fail(final String what, final RuntimeException cause) {
        // Only the first failure is logged, so a repeating error does not flood the log.
        if (!failed) {
            failed = true;
            LOGGER.error("Glow disabled: {}", what, cause);
        }
    }
}
