package nz.telnevio.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.IntUnaryOperator;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.compat.Gpu;
import nz.telnevio.util.Perf;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The effect renderer.
 *
 * <p>Effects are built from a few primitives:
 *
 * <ul>
 *   <li>a <b>soft billboard</b> ({@link #glow}) — a camera-facing quad rendered through a shader
 *       that fades to transparency radially;</li>
 *   <li>a <b>soft beam</b> ({@link #softBeam}, {@link #streak}, {@link #ribbon}) — an elongated
 *       soft quad;</li>
 *   <li>a <b>texture sprite</b> ({@link #sparkle}, {@link #smoke}, {@link #softRing},
 *       {@link #softPool}) — a quad mapped to one cell of the sprite sheet.</li>
 * </ul>
 *
 * <p>{@link #quad} is the raw primitive underneath all of them.
 *
 * <p>Quads go to one of five layers: depth-tested or {@linkplain #throughWalls(boolean) through
 * walls}, blended or {@linkplain #additive additive}, plus a {@linkplain #bloom bloom} layer. Each
 * layer's pipeline and buffer are created on first use.
 *
 * <h3>Registration</h3>
 *
 * <p>{@link #register()} subscribes this renderer to {@code AFTER_SOLID_FEATURES}. Each frame it
 * runs every registered {@link #addSource source}, streams the quads they emit into per-layer
 * {@link VertexRing}s, and submits one indexed draw per layer that has geometry.
 *
 * @see Theme
 */
public final class Fx {

	private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/fx");

	/**
	 * The colour modulator for the draw; colours are carried per vertex instead.
	 */
	private static final Vector4f WHITE = new Vector4f(1f, 1f, 1f, 1f);

	/** Create every layer's pipeline immediately, so they can be inspected before they have ever
	 *  been used. */
	public List<RenderPipeline> pipelines() {
		List<RenderPipeline> result = new ArrayList<>();
		// ensure also allocates each layer's VertexRing, so this commits every layer's buffer as
		// well as its pipeline.
		for (Layer layer : new Layer[]{depthLayer, throughLayer, depthGlowLayer, throughGlowLayer, bloomLayer}) {
			ensure(layer);
			result.add(layer.pipeline);
		}

		return result;
	}

	/** The texture offset for layers that have no texture to scroll. */
	private static final Vector3f NO_OFFSET = new Vector3f();

	/** The texture matrix for layers that have no texture to transform. */
	private static final Matrix4f IDENTITY_TEX = new Matrix4f();

	/** Safety valve: stop emitting past this many quads in one frame. */
	private static final int MAX_QUADS_PER_FRAME = 60_000;

	/** Something that emits effects. Called once per frame, every frame. */
	@FunctionalInterface
	public interface Source {

		void emit(Fx fx, float tickDelta);

	}

	/** One of the renderer's (independent) layers. */
	private static final class Layer {

		/** Draw through walls rather than honouring depth. */
		final boolean through;

		/** Add onto what is behind rather than blend over it. */
		final boolean additive;

		/** Render into the {@link GlowBuffer bloom buffer} instead of the main target. */
		final boolean bloom;

		RenderPipeline pipeline;

		VertexRing buffer;

		Layer(boolean through, boolean additive) {
			this(through, additive, false);
		}

		Layer(boolean through, boolean additive, boolean bloom) {
			this.bloom = bloom;
			this.through = through;
			this.additive = additive;
		}

	}

	private final List<Source> sources = new ArrayList<>();

	/** Parallel to {@link #sources}. */
	private final List<Perf.Section> timers = new ArrayList<>();

	private final Meshes meshes = new Meshes();

	/** The default: blended and occluded by walls. */
	private final Layer depthLayer = new Layer(false, false);

	/** Blended and visible through walls. */
	private final Layer throughLayer = new Layer(true, false);

	/** Additive and occluded by walls. */
	private final Layer depthGlowLayer = new Layer(false, true);

	/** Additive and visible through walls. */
	private final Layer throughGlowLayer = new Layer(true, true);

	/** To the bloom buffer: depth-tested and additive. */
	private final Layer bloomLayer = new Layer(false, true, true);

	/** Emit the next quads to the bloom buffer. Reset before each source runs. */
	private boolean bloom;

	private Layer layer = depthLayer;

	private boolean through;

	private boolean additive;

	private int quadsThisFrame;

	/** The number of frames rendered so far. */
	private static int frame;

	private Matrix4fc pose;

	private double camX, camY, camZ;

	/** Camera axes, world space. Sprites are billboarded against these. */
	private final Vector3f right = new Vector3f();

	private final Vector3f up = new Vector3f();

	private final Vector3f forward = new Vector3f();

	private boolean failed;

	/** Position (relative to the camera), UV, colour. */
	private static final VertexFormat FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("UV0", GpuFormat.RG32_FLOAT)
			.addAttribute("Color", GpuFormat.RGBA8_UNORM)
			.build();

	/** Byte offsets of each element in {@link #FORMAT}, resolved once: the hot path writes vertices
	 *  through these rather than re-deriving them per vertex. */
	private static final int OFF_POS = FORMAT.getElement("Position").offset();

	private static final int OFF_UV = FORMAT.getElement("UV0").offset();

	private static final int OFF_COLOR = FORMAT.getElement("Color").offset();

	/**
	 * Subscribe this renderer to the world hook.
	 */
	public void register() {
		meshes.bloomSink(this::meshBloom);

		LevelRenderEvents.AFTER_SOLID_FEATURES.register(context -> Gpu.outsidePass(() -> draw(context)));
	}

	/** Draw one quad from the mesh helpers into the bloom buffer. */
	private void meshBloom(double x0, double y0, double z0, int colour0, double x1, double y1, double z1, int colour1,
			double x2, double y2, double z2, int colour2, double x3, double y3, double z3, int colour3) {
		// The layer is swapped directly rather than through the flags, so the caller's through,
		// additive and bloom settings survive the call.
		Layer previous = layer;
		layer = bloomLayer;
		quad(x0, y0, z0, colour0, x1, y1, z1, colour1, x2, y2, z2, colour2, x3, y3, z3, colour3);
		layer = previous;
	}

	/**
	 * Register a source of effects. Its {@code id} names its {@link Perf} section. Returns nothing;
	 * there is no handle to deregister.
	 */
	public void addSource(String id, Source source) {
		// Source and timer lists stay index-aligned only because both are appended together here.
		sources.add(source);
		timers.add(Perf.section("fx:" + id));
	}

	/**
	 * Draw the next quads without depth — visible through walls.
	 */
	public void throughWalls(boolean through) {
		this.through = through;
		select();
	}

	/**
	 * Draw the next quads additively.
	 */
	public void additive(boolean additive) {
		this.additive = additive;
		select();
	}

	/** Send the next quads to the {@link GlowBuffer bloom buffer}. */
	public void bloom(boolean bloom) {
		this.bloom = bloom;
		select();
	}

	private void select() {
		// Bloom wins over the other two flags: with bloom set, through and additive are ignored
		// until it is cleared.
		layer = bloom ? bloomLayer
				: through ? additive ? throughGlowLayer : throughLayer
				: additive ? depthGlowLayer : depthLayer;
	}

	/**
	 * The solid-geometry helpers for an effect source. See {@link Meshes}.
	 */
	public Meshes mesh() {
		return meshes;
	}

	/** The render camera, world space. */
	public Vec3 cameraPos() {
		return new Vec3(camX, camY, camZ);
	}

	/** The camera's right axis, world space. */
	public Vec3 cameraRight() {
		return new Vec3(right.x, right.y, right.z);
	}

	/** The camera's up axis, world space. */
	public Vec3 cameraUp() {
		return new Vec3(up.x, up.y, up.z);
	}

	/** The frame number of the current render. */
	public static int frame() {
		return frame;
	}

	/** Time spent assembling vertices. Exponentially smoothed: one frame is not measurable. */
	public static double buildNanos;

	/** Time spent binding pipelines, writing uniforms and issuing draw calls. Exponentially
	 *  smoothed. */
	public static double submitNanos;

	private static final Perf.Section SUBMIT = Perf.section("fx submit");

	private static final int DOT = 1;

	private static final int RIBBON = 2;

	private static final int SPARKLE = 3;

	private static final int SMOKE = 4;

	private static final int RING = 5;

	private static final int DISC = 6;

	private static final int STREAK = 7;

	/** Whether any bloom-routed geometry was drawn on the last flush of the bloom layer. */
	private static boolean bloomDrawn;

	public static boolean bloomDrawnLastFrame() {
		return bloomDrawn;
	}

	private void draw(LevelRenderContext context) {
		if (failed || sources.isEmpty() || !ShaderSupport.ok(ShaderSupport.Effect.FX)) {
			return;
		}

		try {
			CameraRenderState camera = context.levelState().cameraRenderState;
			camX = camera.pos.x;
			camY = camera.pos.y;
			camZ = camera.pos.z;

			Quaternionf orientation = camera.orientation;
			// The axes are the orientation applied to +X, +Y and -Z; forward is -Z.
			orientation.transform(right.set(1, 0, 0));
			orientation.transform(up.set(0, 1, 0));
			orientation.transform(forward.set(0, 0, -1));

			/* The level pose stack's current matrix, combined with the model-view at draw time. */
			pose = context.poseStack().last().pose();

			float delta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

			/* Reset the per-frame quad budget. */
			quadsThisFrame = 0;

			// The mesh helpers see the same pose and camera as this frame's quads.
			meshes.begin(pose, camX, camY, camZ);
			Perf.frame();
			frame++;

			/* Each source is timed in its own Perf section. */
			long t0 = System.nanoTime();

			for (int index = 0; index < sources.size(); index++) {
				Source source = sources.get(index);
				// Flags are reset before every source, so one source's throughWalls, additive or
				// bloom choice never leaks into the next.
				through = false;
				additive = false;
				bloom = false;
				select();

				long started = timers.get(index).begin();

				try {
					source.emit(this, delta);
				} catch (RuntimeException e) {
					LOGGER.error("FX source failed", e);
				}

				// This runs after the catch, so a source that throws still closes its Perf
				// section.
				timers.get(index).end(started);
			}

			long t1 = System.nanoTime();

			// The mesh helpers flush before any layer, so a quad they hand to meshBloom lands in
			// the bloom buffer before that buffer is submitted.
			meshes.flush();

			// Layers are submitted in this order, so the through-walls layers draw after the
			// depth-tested ones and bloom goes last.
			flush(depthLayer);
			flush(depthGlowLayer);
			flush(throughLayer);
			flush(throughGlowLayer);
			flush(bloomLayer);

			long t2 = System.nanoTime();

			/* Smoothed: one frame is not measurable. */
			buildNanos += ((t1 - t0) - buildNanos) * 0.05;
			submitNanos += ((t2 - t1) - submitNanos) * 0.05;

			// begin() is taken after the flush, so subtracting the flush time backdates the start
			// and the section records that span without wrapping it.
			SUBMIT.end(SUBMIT.begin() - (t2 - t1));
		} catch (RuntimeException e) {
			// Nothing in this class clears failed, so a failure outside the sources turns effects
			// off for the life of this instance. A throwing source only logs.
			failed = true;
			LOGGER.error("FX rendering failed; disabling glow effects", e);
		}
	}

	/** The buffer for the layer currently selected, created on first use. */
	private VertexRing ring() {
		Layer layer = this.layer;

		if (layer.buffer == null) {
			ensure(layer);
		}

		return layer.buffer;
	}

	private static void ensure(Layer layer) {
		if (layer.pipeline != null) {
			return;
		}

		// The id is built from the flags. The through-walls additive layer becomes
		// "pipeline/fx_through_glow" and the bloom layer "pipeline/fx_glow_bloom". All five layers
		// share the fx_soft shaders.
		String id = "pipeline/fx" + (layer.through ? "_through" : "") + (layer.additive ? "_glow" : "") + (layer.bloom ? "_bloom" : "");

		layer.pipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("templenz", id))
				.withVertexShader(Identifier.fromNamespaceAndPath("templenz", "core/fx_soft"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/fx_soft"))
				.withVertexBinding(0, FORMAT)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withColorTargetState(new ColorTargetState(layer.additive ? BlendFunction.LIGHTNING : BlendFunction.TRANSLUCENT))
				/* Depth-tested layers compare reverse-Z (GREATER_THAN_OR_EQUAL) without writing
				 * depth; the through-walls layers have no depth test at all. */
				.withDepthStencilState(layer.through ? Optional.empty()
						: Optional.of(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)))
				.withCull(false) // double-sided
				.build());

		layer.buffer = new VertexRing(() -> "Temple.nz FX", Gpu.vertexFormat(layer.pipeline), Gpu.topology(layer.pipeline), 768 * 1024);
	}

	private void flush(Layer layer) {
		if (layer == bloomLayer) {
			// This is cleared before any early return, so an empty or never-created bloom layer
			// reports false for this frame.
			bloomDrawn = false;
		}

		if (layer.buffer == null || !layer.buffer.building()) {
			return;
		}

		VertexRing.Upload upload = layer.buffer.upload();

		if (upload != null && layer == bloomLayer) {
			bloomDrawn = true;
		}

		if (upload == null) {
			return;
		}

		/* Vertices are camera-relative; the transform is the model-view combined with the level
		 * pose. */
		GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
				.writeTransform(new Matrix4f(Gpu.modelView()).mul(pose), WHITE, NO_OFFSET, IDENTITY_TEX);

		/* Bloom-routed geometry goes to the bloom buffer, everything else to the main target. */
		RenderTarget colour = layer.bloom ? GlowBuffer.active() : Minecraft.getInstance().gameRenderer.mainRenderTarget();

		if (colour == null) {
			return; // no bloom buffer to draw into
		}

		// Neither the clear colour nor the clear depth is given, so nothing is cleared and the
		// quads draw over what the target already holds.
		try (RenderPass pass = Gpu.openPass(
				RenderSystem.getDevice().createCommandEncoder(), () -> "Temple.nz FX",
				colour.getColorTextureView(), Optional.empty(),
				colour.getDepthTextureView(), OptionalDouble.empty())) {
			pass.setPipeline(Gpu.pipeline(layer.pipeline));
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transforms);

			Gpu.vertices(pass, upload.vertices());
			pass.setIndexBuffer(upload.indices(), upload.indexType());

			Gpu.drawIndexed(pass, upload.indexCount(), 0, 0);
		}
	}

	/** Emit one vertex. Position is written relative to the camera. */
	private void vertex(VertexRing ring, double x, double y, double z, int argb) {
		vertex(ring, x, y, z, argb, 0, 0);
	}

	private void vertex(VertexRing ring, double x, double y, double z, int argb, float u, float v) {
		long vertex = ring.vertex();
		// The camera is subtracted in double before the cast to float, so positions stay precise
		// far from the world origin. Near 1,000,000 a float steps in 0.0625, but the small
		// camera-relative difference keeps its fraction.
		MemoryUtil.memPutFloat(vertex + OFF_POS, (float) (x - camX));
		MemoryUtil.memPutFloat(vertex + OFF_POS + 4, (float) (y - camY));
		MemoryUtil.memPutFloat(vertex + OFF_POS + 8, (float) (z - camZ));

		MemoryUtil.memPutFloat(vertex + OFF_UV, u);
		MemoryUtil.memPutFloat(vertex + OFF_UV + 4, v);

		/* ARGB int to the format's RGBA byte order, by hand: this runs per vertex. */
		MemoryUtil.memPutByte(vertex + OFF_COLOR, (byte) (argb >> 16)); // r
		MemoryUtil.memPutByte(vertex + OFF_COLOR + 1, (byte) (argb >> 8)); // g
		MemoryUtil.memPutByte(vertex + OFF_COLOR + 2, (byte) argb); // b
		MemoryUtil.memPutByte(vertex + OFF_COLOR + 3, (byte) (argb >>> 24)); // a
	}

	/**
	 * Flood the camera with a colour. A fixed quad in front of the camera covers the whole view
	 * whatever angle it faces, so there is no projection to undo and no matrix to invert: position
	 * the plane on the camera's forward axis, size it generously, and let it fill the frame.
	 *
	 * <p>Use small alpha and let the caller fade it over a few ticks.
	 */
	public void screenFlash(int argb) {
		if (argb >>> 24 == 0) return;

		// The caller's additive flag is saved and put back, so the flash leaves the layer
		// selection as it found it.
		boolean additive = this.additive;
		additive(true); // a flash is light

		// With a half-extent of 1.5 at a distance of 0.2, the quad covers about 82 degrees either
		// side of the view axis (atan 7.5).
		double distance = 0.2; // just in front of the camera
		double size = 1.5; // the half-extent of the quad, with margin

		double cx = camX + forward.x * distance;
		double cy = camY + forward.y * distance;
		double cz = camZ + forward.z * distance;

		double rx = right.x * size, ry = right.y * size, rz = right.z * size;
		double ux = up.x * size, uy = up.y * size, uz = up.z * size;

		quad(cx - rx - ux, cy - ry - uy, cz - rz - uz, argb,
				cx + rx - ux, cy + ry - uy, cz + rz - uz, argb,
				cx + rx + ux, cy + ry + uy, cz + rz + uz, argb,
				cx - rx + ux, cy - ry + uy, cz - rz + uz, argb);

		additive(additive);
	}

	/**
	 * The raw primitive: a four-vertex quad, with a colour per corner (corner order is the
	 * quad's order; the diagonal pairs are 0–2 and 1–3).
	 */
	public void quad(double x0, double y0, double z0, int argb0, double x1, double y1, double z1, int argb1, double x2, double y2, double z2, int argb2, double x3, double y3, double z3, int argb3) {
		/* A fully transparent quad is skipped, before it counts against the budget. */
		if ((argb0 | argb1 | argb2 | argb3) >>> 24 == 0) {
			return;
		}

		// One budget covers every source and every layer. The 60,001st quad and every later one in
		// the frame is silently dropped until draw resets the count.
		if (++quadsThisFrame > MAX_QUADS_PER_FRAME) {
			return; // a hard safety valve against a runaway source
		}

		VertexRing ring = ring();
		vertex(ring, x0, y0, z0, argb0);
		vertex(ring, x1, y1, z1, argb1);
		vertex(ring, x2, y2, z2, argb2);
		vertex(ring, x3, y3, z3, argb3);
	}

	/** A triangle, emitted as a degenerate quad so it rides the 4-vertex batch. Its UVs are all
	 *  zero. */
	private void triangle(double x0, double y0, double z0, int argb0, double x1, double y1, double z1, int argb1,
			double x2, double y2, double z2, int argb2) {
		// The fourth corner repeats the first, giving a zero-area edge. The triangle still costs
		// one quad of budget.
		quad(x0, y0, z0, argb0, x1, y1, z1, argb1, x2, y2, z2, argb2, x0, y0, z0, argb0);
	}

	/**
	 * A soft point of light: a camera-facing quad of half-extent {@code size} rendered through the
	 * shader's radial falloff.
	 */
	public void glow(double x, double y, double z, double size, int argb) {
		sprite(x, y, z, size, size, 0, argb, DOT, 0);
	}

	/**
	 * A quad mapped to one cell of the sprite sheet: UVs centred on {@code face * 4},
	 * {@code row * 4} (row clamped to 0..255), spanning ±1.
	 */
	private void shaped(double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, int c0, int c1, int c2, int c3, int face, int row) {
		// Same rules as quad: skipped only when all four corners are transparent, and it counts
		// against the frame budget.
		if ((c0 | c1 | c2 | c3) >>> 24 == 0 || ++quadsThisFrame > MAX_QUADS_PER_FRAME) {
			return;
		}

		// Cells sit 4 apart and each quad spans ±1, leaving a gap between neighbours. Face 3, row
		// 7 gives u 11..13 and v 27..29.
		float u = face * 4f;
		float v = Math.max(0, Math.min(255, row)) * 4f;

		VertexRing ring = ring();
		vertex(ring, x0, y0, z0, c0, u - 1, v - 1);
		vertex(ring, x1, y1, z1, c1, u + 1, v - 1);
		vertex(ring, x2, y2, z2, c2, u + 1, v + 1);
		vertex(ring, x3, y3, z3, c3, u - 1, v + 1);
	}

	/**
	 * A face-mapped billboard, rolled by {@code roll} about the camera axis.
	 */
	private void sprite(double x, double y, double z, double w, double h, double roll, int argb, int face, int row) {
		// A non-positive width or height emits nothing and costs no budget.
		if (argb >>> 24 == 0 || w <= 0 || h <= 0) {
			return;
		}

		double cos = Math.cos(roll), sin = Math.sin(roll);

		// These rotate the camera's right and up axes by roll in their own plane. A roll of π/2
		// turns the width axis onto up.
		double rx = (right.x * cos + up.x * sin) * w, ry = (right.y * cos + up.y * sin) * w, rz = (right.z * cos + up.z * sin) * w;
		double ux = (-right.x * sin + up.x * cos) * h, uy = (-right.y * sin + up.y * cos) * h, uz = (-right.z * sin + up.z * cos) * h;

		shaped(x - rx - ux, y - ry - uy, z - rz - uz,
				x + rx - ux, y + ry - uy, z + rz - uz,
				x + rx + ux, y + ry + uy, z + rz + uz,
				x - rx + ux, y - ry + uy, z - rz + uz, argb, argb, argb, argb, face, row);
	}

	/** A soft lamp: a glow whose sprite row is picked by {@code intensity} (0..1). */
	public void light(double x, double y, double z, double size, int argb, double intensity) {
		// The clamped intensity maps to rows 0..8. An intensity of 0.3 gives 2.4, which rounds to
		// row 2.
		sprite(x, y, z, size, size, 0, argb, DOT, (int) Math.round(Math.max(0, Math.min(1, intensity)) * 8));
	}

	/** A four-pointed star twinkle, rolled by {@code angle}. */
	public void sparkle(double x, double y, double z, double size, int argb, double angle) {
		sprite(x, y, z, size, size, angle, argb, SPARKLE, 7);
	}

	/**
	 * A smoke wisp, keyed by {@code seed} so every puff is unique and rolled by {@code roll}.
	 */
	public void smoke(double x, double y, double z, double size, int argb, double seed, double roll) {
		// floorMod keeps negative seeds in range, so rows run 1..250. Seed 1.0 gives row 98; seed
		// -0.5 rounds to -48, wraps to 202 and gives row 203.
		sprite(x, y, z, size, size, roll, argb, SMOKE, Math.floorMod(Math.round(seed * 97d), 250) + 1);
	}

	/** A camera-facing soft-edged annulus ({@code level} 0..1 picks the ring). */
	public void softRing(double x, double y, double z, double size, int argb, double level) {
		// Level maps to rows 0..8 as in light.
		sprite(x, y, z, size, size, 0, argb, RING, (int) Math.round(Math.max(0, Math.min(1, level)) * 8));
	}

	/** An annulus lying in the plane spanned by two unit directions. */
	public void softRing(double x, double y, double z, Vec3 uAxis, Vec3 vAxis, double size, int argb, double level) {
		plane(x, y, z, uAxis, vAxis, size, argb, RING, (int) Math.round(Math.max(0, Math.min(1, level)) * 8));
	}

	/** A soft pool lying in the plane spanned by two unit directions. */
	public void softPool(double x, double y, double z, Vec3 uAxis, Vec3 vAxis, double size, int argb) {
		plane(x, y, z, uAxis, vAxis, size, argb, DOT, 0);
	}

	/** An elliptical disc in a world-space plane, with separate radii along each axis, drawn from
	 *  the disc face of the sprite sheet. */
	public void disc(double x, double y, double z, Vec3 uAxis, Vec3 vAxis, double radiusU, double radiusV, int argb) {
		double ux = uAxis.x * radiusU, uy = uAxis.y * radiusU, uz = uAxis.z * radiusU;
		double vx = vAxis.x * radiusV, vy = vAxis.y * radiusV, vz = vAxis.z * radiusV;

		shaped(x - ux - vx, y - uy - vy, z - uz - vz,
				x + ux - vx, y + uy - vy, z + uz - vz,
				x + ux + vx, y + uy + vy, z + uz + vz,
				x - ux + vx, y - uy + vy, z - uz + vz, argb, argb, argb, argb, DISC, 0);
	}

	private void plane(double x, double y, double z, Vec3 u, Vec3 v, double size, int argb, int face, int row) {
		// The axes are scaled but not normalised, so non-unit axes stretch the quad.
		double ux = u.x * size, uy = u.y * size, uz = u.z * size;
		double vx = v.x * size, vy = v.y * size, vz = v.z * size;

		shaped(x - ux - vx, y - uy - vy, z - uz - vz,
				x + ux - vx, y + uy - vy, z + uz - vz,
				x + ux + vx, y + uy + vy, z + uz + vz,
				x - ux + vx, y - uy + vy, z - uz + vz, argb, argb, argb, argb, face, row);
	}

	/**
	 * A soft streak centred on a point and stretched along a world direction, facing the camera.
	 */
	public void streak(double x, double y, double z, double dirX, double dirY, double dirZ, double length, double width, int argb) {
		double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);

		if (len < 1e-7 || argb >>> 24 == 0) {
			return;
		}

		// The direction is normalised, so only length sets the extent: half of it on each side of
		// the centre.
		double vx = dirX / len * length / 2, vy = dirY / len * length / 2, vz = dirZ / len * length / 2;

		/* Side = dir × (pos − camera). */
		double tx = x - camX, ty = y - camY, tz = z - camZ;
		// The side vector is perpendicular to both the streak and the eye ray, so the quad faces
		// the camera.
		double wx = vy * tz - vz * ty, wy = vz * tx - vx * tz, wz = vx * ty - vy * tx;
		double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);

		// A streak pointing straight at the camera has no side vector and is skipped.
		if (wl < 1e-9) {
			return;
		}

		// After scaling, the side vector is width / 2 long, making the streak width across in
		// total.
		double k = width / 2 / wl;
		wx *= k;
		wy *= k;
		wz *= k;

		shaped(x - vx - wx, y - vy - wy, z - vz - wz,
				x + vx - wx, y + vy - wy, z + vz - wz,
				x + vx + wx, y + vy + wy, z + vz + wz,
				x - vx + wx, y - vy + wy, z - vz + wz, argb, argb, argb, argb, STREAK, 6);
	}

	/* Soft-beam / ribbon geometry --------------------------------------------- */

	/**
	 * A jagged beam from one point to another — the lightning bolt. The interior points are
	 * displaced perpendicular to the bolt by {@link #noise deterministic} noise from the seed, so
	 * a bolt can be re-drawn from its seed instead of being stored. Quad budget: {@code segments}
	 * soft beams.
	 *
	 * @param jitter the maximum perpendicular displacement
	 */
	public void arc(double x0, double y0, double z0, double x1, double y1, double z1, int segments, double jitter, double width, int c0, int c1, double seed) {
		// Zero or negative segments draw nothing.
		if (segments < 1) {
			return;
		}

		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;

		/* A perpendicular basis: the cross against the camera keeps the displacement on screen. */
		double cx = (x0 + x1) / 2 - camX, cy = (y0 + y1) / 2 - camY, cz = (z0 + z1) / 2 - camZ;
		double qx = dy * cz - dz * cy, qy = dz * cx - dx * cz, qz = dx * cy - dy * cx;
		double ql = Math.sqrt(qx * qx + qy * qy + qz * qz);

		// When the bolt points straight at the camera the cross product vanishes; world up is used
		// instead, already unit length.
		if (ql < 1e-6) {
			qx = 0;
			qy = 1;
			qz = 0;
			ql = 1;
		}

		qx /= ql;
		qy /= ql;
		qz /= ql;

		double px = x0, py = y0, pz = z0;

		for (int i = 1; i <= segments; i++) {
			double t = (double) i / segments;
			// The final point is never bent, so the bolt ends exactly at (x1, y1, z1), just as the
			// first segment starts at (x0, y0, z0).
			double bend = i == segments ? 0 : noise(seed, i) * jitter;

			double x = x0 + dx * t + qx * bend;
			double y = y0 + dy * t + qy * bend;
			double z = z0 + dz * t + qz * bend;

			// Each segment carries the colour span it covers. With 4 segments, segment 2 runs from
			// the colour at 0.25 to the colour at 0.5.
			softBeam(px, py, pz, x, y, z, width, lerp(c0, c1, t - 1d / segments), lerp(c0, c1, t));

			px = x;
			py = y;
			pz = z;
		}
	}

	/** A helix of vertical quads spiralling up an axis. */
	public void helix(double x, double y, double z, double radius, double height, double turns, int steps, double width, int c0, int c1, double phase) {
		double px = 0, py = 0, pz = 0;

		for (int i = 0; i <= steps; i++) {
			double t = (double) i / steps;
			double angle = phase + t * turns * Math.PI * 2;
			// At the top of the helix the radius is 65% of the base radius.
			double r = radius * (1 - t * 0.35); // the spiral tightens as it climbs

			double hx = x + Math.cos(angle) * r;
			double hy = y + height * t;
			double hz = z + Math.sin(angle) * r;

			if (i > 0) {
				int color0 = lerp(c0, c1, t - 1d / steps);
				int color1 = lerp(c0, c1, t);
				// The upper edge keeps the colour but drops alpha to zero, so each band fades out
				// upward.
				quad(px, py, pz, color0, hx, hy, hz, color1, hx, hy + width, hz, color1 & 0xffffff, px, py + width, pz, color0 & 0xffffff);
			}

			px = hx;
			py = hy;
			pz = hz;
		}
	}

	/** Soft-beam cracks across a horizontal surface: {@code count} cracks fanning out from the
	 *  centre. */
	public void cracks(double x, double y, double z, int count, double reach, double width, int c0, int c1, double seed) {
		for (int i = 0; i < count; i++) {
			// Spokes are spread evenly, each nudged by up to 0.4 radians.
			double angle = Math.TAU * i / count + noise(seed, i) * 0.4;
			// Each crack reaches between 55% and 100% of reach.
			double len = reach * (0.55 + 0.45 * Math.abs(noise(seed, i + 31)));
			double px = x, pz = z;
			int links = 3;

			for (int j = 1; j <= links; j++) {
				double t = (double) j / links;
				double wiggle = noise(seed, i * 7 + j) * 0.25 * len;
				// Adding about π/2 offsets the wiggle sideways, across the crack.
				double cx = x + Math.cos(angle) * len * t + Math.cos(angle + 1.5708) * wiggle;
				double cz = z + Math.sin(angle) * len * t + Math.sin(angle + 1.5708) * wiggle;
				// The width tapers to 40% at the tip. Each crack costs 3 quads.
				softBeam(px, y, pz, cx, y, cz, width * (1 - t * 0.6), lerp(c0, c1, t - 1d / links), lerp(c0, c1, t));
				px = cx;
				pz = cz;
			}
		}
	}

	/** A dome: stacked bands of diminishing radius. */
	public void dome(double x, double y, double z, double radius, double height, int rings, int segments, int c0, int c1) {
		for (int ring = 0; ring < rings; ring++) {
			double t0 = (double) ring / rings, t1 = (double) (ring + 1) / rings;
			// The profile follows a quarter circle: the last ring reaches radius cos(π/2), close
			// to 0, at the full height.
			double r0 = radius * Math.cos(t0 * Math.PI / 2), r1 = radius * Math.cos(t1 * Math.PI / 2);
			double y0 = y + height * Math.sin(t0 * Math.PI / 2), y1 = y + height * Math.sin(t1 * Math.PI / 2);
			int c0a = lerp(c0, c1, t0), c0b = lerp(c0, c1, t1);

			for (int i = 0; i < segments; i++) {
				double a0 = Math.TAU * i / segments, a1 = Math.TAU * (i + 1) / segments;
				quad(x + Math.cos(a0) * r0, y0, z + Math.sin(a0) * r0, c0a,
						x + Math.cos(a1) * r0, y0, z + Math.sin(a1) * r0, c0a,
						x + Math.cos(a1) * r1, y1, z + Math.sin(a1) * r1, c0b,
						x + Math.cos(a0) * r1, y1, z + Math.sin(a0) * r1, c0b);
			}
		}
	}

	/** A drifting puff: three smoke sprites scattered around a point. */
	public void wisp(double x, double y, double z, double size, int argb, double seed) {
		for (int puff = 0; puff < 3; puff++) {
			// Each puff is drawn at 60% of the given alpha before the theme intensity applies. A
			// distinct seed gives each puff a different smoke row.
			smoke(x + noise(seed, puff) * size * 0.45, y + noise(seed, puff + 11) * size * 0.3, z + noise(seed, puff + 23) * size * 0.45,
					size * (0.6 + 0.4 * Math.abs(noise(seed, puff + 41))), withAlpha(argb, alpha(argb) * 0.6f), seed * 3 + puff, noise(seed, puff + 57) * Math.PI);
		}
	}

	/**
	 * Deterministic hash noise in [-1, 1).
	 */
	private static double noise(double seed, int n) {
		// The same seed and n always give the same value; v minus its floor lies in [0, 1), so the
		// result lies in [-1, 1).
		double v = Math.sin(seed * 12.9898 + n * 78.233) * 43758.5453;
		return ((v - Math.floor(v)) * 2) - 1;
	}

	/** A tapering spike: a triangle from a base edge of {@code width}, facing the camera, to a tip
	 *  {@code length} along the direction. */
	public void shard(double x, double y, double z, double dirX, double dirY, double dirZ, double length, double width, int base, int tip) {
		double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);

		// A zero direction or a non-positive length draws nothing.
		if (len < 1e-6 || length <= 0) {
			return;
		}

		dirX /= len;
		dirY /= len;
		dirZ /= len;

		double cx = x - camX, cy = y - camY, cz = z - camZ;
		// The base edge is perpendicular to both the spike and the eye ray; a spike aimed at the
		// camera is skipped below.
		double sx = dirY * cz - dirZ * cy, sy = dirZ * cx - dirX * cz, sz = dirX * cy - dirY * cx;
		double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);

		if (sl < 1e-6) {
			return;
		}

		double k = width / 2 / sl;
		sx *= k;
		sy *= k;
		sz *= k;

		/* The base edge, then the tip as a degenerate pair. */
		quad(x - sx, y - sy, z - sz, base,
				x + sx, y + sy, z + sz, base,
				x + dirX * length, y + dirY * length, z + dirZ * length, tip,
				x + dirX * length, y + dirY * length, z + dirZ * length, tip);
	}

	/**
	 * Draw a chain of points as one ribbon, smoothing it with a Catmull–Rom spline.
	 *
	 * <p>Between the given points the renderer interpolates positions, widths and colours, so a
	 * short chain becomes a smooth curve rather than straight chords.
	 *
	 * @param points {@code count} xyz triples
	 * @param widths one width per point
	 * @param colours one colour per point
	 * @param level picks the sprite row (0..1)
	 */
	public void ribbon(double[] points, int count, double[] widths, int[] colours, double level) {
		if (count < 2) {
			return;
		}

		/* Catmull–Rom through the control points: four points define a segment between the
		 * middle two, and the curve passes through every one of them. Short chains are
		 * subdivided more. */
		int subdivisions = count < 12 ? 4 : count < 40 ? 2 : 1;
		// Every segment yields subdivisions points, plus one closing point. Count 5 gives 4
		// subdivisions and 17 points (16 quads); count 20 gives 39; count 50 gives 50.
		int total = (count - 1) * subdivisions + 1;

		double[] pts = new double[total * 3];
		double[] wid = new double[total];
		int[] col = new int[total];

		// points must hold count triples and widths and colours count entries; the clamped indices
		// never read past count - 1.
		for (int i = 0; i < count - 1; i++) {
			/* Control points: the segment itself plus its neighbours, clamped at the ends. */
			int i0 = Math.max(0, i - 1), i1 = i, i2 = i + 1, i3 = Math.min(count - 1, i + 2);

			for (int s = 0; s < subdivisions; s++) {
				// t stays below 1, so each segment's end point comes from the next segment, and
				// the final one is appended after the loop.
				double t = (double) s / subdivisions;
				int out = i * subdivisions + s;

				for (int axis = 0; axis < 3; axis++) {
					pts[out * 3 + axis] = catmull(points[i0 * 3 + axis], points[i1 * 3 + axis],
							points[i2 * 3 + axis], points[i3 * 3 + axis], t);
				}

				// Only positions follow the spline; widths and colours are interpolated linearly
				// between the two middle points.
				wid[out] = widths[i1] + (widths[i2] - widths[i1]) * t;
				col[out] = lerp(colours[i1], colours[i2], t);
			}
		}

		/* The last point of the last segment. */
		System.arraycopy(points, (count - 1) * 3, pts, (total - 1) * 3, 3);
		wid[total - 1] = widths[count - 1];
		col[total - 1] = colours[count - 1];

		/* Emit: one quad per segment, oriented to the camera so the ribbon always faces us. */
		int lvl = (int) Math.round(Math.max(0, Math.min(1, level)) * 8);

		double ax = 0, ay = 0, az = 0, bx = 0, by = 0, bz = 0; // the previous upper and lower edge

		for (int i = 0; i < total; i++) {
			/* Direction along the path, from the neighbouring points. */
			int p0i = Math.max(0, i - 1), p1i = Math.min(total - 1, i + 1);
			// A central difference inside the chain, one-sided at the two ends.
			double dx = pts[p1i * 3] - pts[p0i * 3];
			double dy = pts[p1i * 3 + 1] - pts[p0i * 3 + 1];
			double dz = pts[p1i * 3 + 2] - pts[p0i * 3 + 2];

			/* The side vector: perpendicular to both the path and the eye, falling back to the
			 * camera's right when they are parallel. */
			double ex = pts[i * 3] - camX, ey = pts[i * 3 + 1] - camY, ez = pts[i * 3 + 2] - camZ;
			double sx = dy * ez - dz * ey, sy = dz * ex - dx * ez, sz = dx * ey - dy * ex;
			double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);

			if (sl < 1e-9) {
				sx = right.x;
				sy = right.y;
				sz = right.z;
				sl = 1;
			}

			// Dividing by sl normalises the side vector, so the ribbon is wid[i] wide in total;
			// the right-axis fallback is already unit length.
			double half = wid[i] / 2 / sl;
			double ux = pts[i * 3] + sx * half, uy = pts[i * 3 + 1] + sy * half, uz = pts[i * 3 + 2] + sz * half;
			double lx = pts[i * 3] - sx * half, ly = pts[i * 3 + 1] - sy * half, lz = pts[i * 3 + 2] - sz * half;

			if (i > 0) {
				// Corners run previous lower, current lower, current upper, previous upper, so
				// colours change along the ribbon and not across it.
				shaped(bx, by, bz, lx, ly, lz, ux, uy, uz, ax, ay, az, col[i - 1], col[i], col[i], col[i - 1], RIBBON, lvl);
			}

			ax = ux;
			ay = uy;
			az = uz;
			bx = lx;
			by = ly;
			bz = lz;
		}
	}

	/** Catmull–Rom interpolation between the two middle control points, at {@code t} in [0, 1). */
	private static double catmull(double p0, double p1, double p2, double p3, double t) {
		double t2 = t * t, t3 = t2 * t;
		// This passes through p1 at t = 0 and p2 at t = 1. Control points 0, 0, 1, 1 at t = 0.5
		// give 0.5.
		return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
	}

	/** A glow with a fainter, larger additive halo around it. */
	public void orb(double x, double y, double z, double size, int argb) {
		boolean additive = this.additive;
		additive(true);
		// The halo goes on the additive layer at 45% alpha and full size; the core is drawn on the
		// caller's layer at 38% size with the original alpha.
		glow(x, y, z, size, withAlpha(argb, alpha(argb) * 0.45f));
		additive(additive);
		glow(x, y, z, size * 0.38, argb);
	}

	/**
	 * A ribbon whose widths and colours run linearly from {@code widthB}/{@code colorB} at the
	 * first point to {@code widthA}/{@code colorA} at the last.
	 */
	public void ribbon(double[] points, int count, double widthA, double widthB, int colorA, int colorB, double level) {
		double[] widths = new double[count];
		int[] colours = new int[count];

		for (int i = 0; i < count; i++) {
			// A single point uses t = 1 rather than 0 / 0; the ribbon then draws nothing because
			// it needs two points.
			double t = count == 1 ? 1 : (double) i / (count - 1);
			widths[i] = widthB + (widthA - widthB) * t;
			colours[i] = lerp(colorB, colorA, t);
		}

		ribbon(points, count, widths, colours, level);
	}

	/** A filled ellipse from fan triangles, centre colour to edge colour. */
	public void ellipse(double x, double y, double z, double rx, double ry, int centre, int edge, int segments) {
		/* The ellipse lies in the camera plane, so it is visible from any angle. */
		double px = x + right.x * rx, py = y + right.y * rx, pz = z + right.z * rx;

		// The first edge point sits at angle 0 on the camera's right axis, so segments triangles
		// close the fan back onto it.
		for (int i = 1; i <= segments; i++) {
			double a = Math.TAU * i / segments;
			double dx = Math.cos(a) * rx, dy = Math.sin(a) * ry;
			double ex = x + right.x * dx + up.x * dy, ey = y + right.y * dx + up.y * dy, ez = z + right.z * dx + up.z * dy;
			triangle(x, y, z, centre, px, py, pz, edge, ex, ey, ez, edge);
			px = ex;
			py = ey;
			pz = ez;
		}
	}

	/**
	 * A glowing coin spinning flat to the camera: a darker rim, a lighter face, a highlight and a
	 * glint as it turns toward you. The alpha of {@code argb} fades the whole coin; {@code angle}
	 * is the spin.
	 */
	public void coin(double x, double y, double z, double radius, double angle, int argb) {
		float alpha = alpha(argb);

		if (alpha <= 0) {
			return;
		}

		/* Spin: the face is squashed horizontally as the coin turns edge-on. */
		double squash = Math.max(0.1, Math.abs(Math.cos(angle)));

		/* The rim leans toward dark brown, the face toward white. */
		int rim = lerp(argb | 0xff000000, 0xff3a2400, 0.35);
		// Both mixes start from the opaque colour, so their alpha is 255, and the coin's fade is
		// applied afterwards through withAlpha.
		int face = lerp(argb | 0xff000000, 0xffffffff, 0.35);

		/* A soft glow behind it all, through the additive layer. */
		boolean additive = this.additive;
		additive(true);
		glow(x, y, z, radius * 2.8, withAlpha(argb, alpha * 0.3f));
		additive(additive);

		/* The rim: the outer ellipse; the face: a smaller ellipse on top. */
		ellipse(x, y, z, radius * squash, radius, withAlpha(rim, alpha * 0.95f), withAlpha(rim, alpha * 0.8f), 20);
		// Both ellipses are on the same layer, so the face is emitted after the rim and drawn over
		// it.
		ellipse(x, y, z, radius * 0.78 * squash, radius * 0.78, withAlpha(face, alpha), withAlpha(argb, alpha * 0.7f), 20);

		/* The highlight: a small white ellipse fading to transparent at its edge, brighter the more
		 * face-on the coin is. */
		ellipse(x, y, z, radius * 0.34 * squash, radius * 0.42, withAlpha(0xffffffff, alpha * 0.55f * (float) squash), 0x00ffffff, 12);

		/* The glint: a thin bright beam across the face while it faces the camera. */
		if (Math.cos(angle) > 0.25) {
			// Reached only within about 75.5 degrees of face-on (cos > 0.25); the glint slides up
			// to 45% of the squashed radius sideways.
			double glint = Math.sin(angle * 1.5) * 0.45;
			double hx = right.x * radius * squash * glint, hy = right.y * radius * squash * glint, hz = right.z * radius * squash * glint;
			double ux = up.x * radius * 0.7, uy = up.y * radius * 0.7, uz = up.z * radius * 0.7;
			int spark = withAlpha(0xffffffff, alpha * 0.6f * (float) Math.cos(angle));
			softBeam(x + hx - ux, y + hy - uy, z + hz - uz, x + hx + ux, y + hy + uy, z + hz + uz, radius * 0.22 * squash, spark, spark);
		}
	}

	/** A sparkle with an additive glow behind it. */
	public void star(double x, double y, double z, double size, int argb, double roll) {
		sparkle(x, y, z, size, argb, roll);
		boolean additive = this.additive;
		additive(true);
		glow(x, y, z, size * 0.55, withAlpha(argb, alpha(argb) * 0.5f));
		additive(additive);
	}

	/**
	 * A flat, level ring between two radii, with one colour on the inner edge and one on the
	 * outer, in 48 segments.
	 */
	public void ring(double x, double y, double z, double inner, double outer, int innerColor, int outerColor) {
		ring(x, y, z, inner, outer, innerColor, outerColor, 48);
	}

	/** As {@link #ring(double, double, double, double, double, int, int)} with an explicit
	 *  segment count. */
	public void ring(double x, double y, double z, double inner, double outer, int innerColor, int outerColor, int segments) {
		for (int i = 0; i < segments; i++) {
			double a0 = Math.TAU * i / segments, a1 = Math.TAU * (i + 1) / segments;
			double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
			// The ring lies flat at height y. Inner and outer radii may be swapped without
			// changing its shape.
			quad(x + c0 * inner, y, z + s0 * inner, innerColor,
					x + c1 * inner, y, z + s1 * inner, innerColor,
					x + c1 * outer, y, z + s1 * outer, outerColor,
					x + c0 * outer, y, z + s0 * outer, outerColor);
		}
	}

	/**
	 * A vertical band of quads around an arc of a circle. {@code bottomTint} and {@code topTint}
	 * give the colour of the bottom and top edge at each segment boundary index.
	 */
	public void wall(double x, double yBottom, double yTop, double z, double radius, double startAngle, double sweep, int segments, IntUnaryOperator bottomTint, IntUnaryOperator topTint) {
		for (int i = 0; i < segments; i++) {
			double a0 = startAngle + sweep * i / segments;
			double a1 = startAngle + sweep * (i + 1) / segments;
			double x0 = Math.cos(a0) * radius, z0 = Math.sin(a0) * radius;
			double x1 = Math.cos(a1) * radius, z1 = Math.sin(a1) * radius;

			// The tints are called for indices 0..segments, so neighbouring segments share each
			// boundary colour.
			quad(x + x0, yBottom, z + z0, bottomTint.applyAsInt(i),
					x + x1, yBottom, z + z1, bottomTint.applyAsInt(i + 1),
					x + x1, yTop, z + z1, topTint.applyAsInt(i + 1),
					x + x0, yTop, z + z0, topTint.applyAsInt(i));
		}
	}

	/**
	 * A beam between two points: a quad widened by {@code width} perpendicular to both the axis
	 * and the view, with {@code color0} at the start and {@code color1} at the end.
	 */
	public void beam(double x0, double y0, double z0, double x1, double y1, double z1, double width, int color0, int color1) {
		/* Widen perpendicular to the axis, perpendicular to the camera: (axis × toMidpoint). */
		double tx = x1 - x0, ty = y1 - y0, tz = z1 - z0;
		double cx = (x0 + x1) / 2 - camX, cy = (y0 + y1) / 2 - camY, cz = (z0 + z1) / 2 - camZ;
		double nx = ty * cz - tz * cy, ny = tz * cx - tx * cz, nz = tx * cy - ty * cx;
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);

		// A beam pointing straight at the camera has no perpendicular and draws nothing.
		if (length < 1e-7) {
			return;
		}

		// Each side is offset by width / 2, so the beam is width across in total.
		double k = width / 2 / length;
		nx *= k;
		ny *= k;
		nz *= k;

		quad(x0 - nx, y0 - ny, z0 - nz, color0,
				x1 - nx, y1 - ny, z1 - nz, color1,
				x1 + nx, y1 + ny, z1 + nz, color1,
				x0 + nx, y0 + ny, z0 + nz, color0);
	}

	/**
	 * A {@link #beam beam} drawn through the soft beam face of the sprite sheet, faded away from
	 * its axis. Same budget as a beam: one quad.
	 */
	public void softBeam(double x0, double y0, double z0, double x1, double y1, double z1, double width, int color0, int color1) {
		double tx = x1 - x0, ty = y1 - y0, tz = z1 - z0;
		double cx = (x0 + x1) / 2 - camX, cy = (y0 + y1) / 2 - camY, cz = (z0 + z1) / 2 - camZ;
		double nx = ty * cz - tz * cy, ny = tz * cx - tx * cz, nz = tx * cy - ty * cx;
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);

		if (length < 1e-7) {
			return;
		}

		double k = width / 2 / length;
		nx *= k;
		ny *= k;
		nz *= k;

		// Colours run color0 at the start and color1 at the end on both edges.
		shaped(x0 - nx, y0 - ny, z0 - nz,
				x1 - nx, y1 - ny, z1 - nz,
				x1 + nx, y1 + ny, z1 + nz,
				x0 + nx, y0 + ny, z0 + nz, color0, color1, color1, color0, RIBBON, 0);
	}

	public static int alpha(int argb) {
		return argb >>> 24 & 0xff;
	}

	/** Replace the alpha of an ARGB colour, scaled by the active theme's intensity and clamped to
	 *  0..255. */
	public static int withAlpha(int argb, float alpha) {
		// Theme intensity can push alpha out of range, and the clamp catches it: alpha 200 at an
		// intensity of 1.5 would give 300, clamped to 255.
		int scaled = Math.max(0, Math.min(255, Math.round(alpha * Theme.intensity())));
		return scaled << 24 | argb & 0x00ffffff;
	}

	/** Throttle the alpha of an ARGB colour by a 0..1 fade amount. */
	public static int fade(int argb, double amount) {
		// Amount is clamped to 0..1, and the result passes through withAlpha, so the theme
		// intensity applies too.
		return withAlpha(argb, (float) (alpha(argb) * Math.max(0, Math.min(1, amount))));
	}

	/** Linearly interpolate two ARGB colours channel-by-channel. */
	public static int lerp(int argbA, int argbB, double t) {
		// t is clamped, so values outside 0..1 return an endpoint. Black to white at 0.5 gives
		// 0xff808080.
		float f = (float) Math.max(0, Math.min(1, t));
		int a = Math.round(alpha(argbA) + (alpha(argbB) - alpha(argbA)) * f);
		int r = Math.round((argbA >> 16 & 0xff) + ((argbB >> 16 & 0xff) - (argbA >> 16 & 0xff)) * f);
		int g = Math.round((argbA >> 8 & 0xff) + ((argbB >> 8 & 0xff) - (argbA >> 8 & 0xff)) * f);
		int b = Math.round((argbA & 0xff) + ((argbB & 0xff) - (argbA & 0xff)) * f);
		return a << 24 | r << 16 | g << 8 | b;
	}

	/** An opaque colour from a hue (0..1, wrapping). Saturation and brightness are fixed. */
	public static int hue(double hue) {
		// Hue wraps by its fractional part: -0.25 becomes 0.75 and 1.25 becomes 0.25.
		return 0xff000000 | Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.72f, 1f) & 0xffffff;
	}

}
