package nz.telnevio.client.render.title;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.compat.Gpu;
import nz.telnevio.client.render.ShaderSupport;
import nz.telnevio.client.render.Theme;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The title screen's 3D scene. The {@code Temple.nz} wordmark stands on a plateau; each letter is
 * its own rigid body that can be clicked, dragged and thrown.
 *
 * <p>Rendering goes into an offscreen colour+depth pair: the sky, then the terrain, shadows, dust
 * and letters, and finally a resolve pass that applies blur and dimming over the main framebuffer.
 */
public final class TitleScene {

	private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/title");

	private static final TitleScene INSTANCE = new TitleScene();

	public static TitleScene get() {
		return INSTANCE;
	}

	private static final String WORD = "Temple.nz";

	private static final double CLEAR_FAR = 1.0;

	private static final CompareOp NEARER = CompareOp.LESS_THAN_OR_EQUAL;

	private static final float CAP = 3.1f;
	private static final float DEPTH = 0.85f;
	private static final float LETTER_GAP = 0.36f;

	/** Size of the scene uniform block: matrices, lighting, pointer, shooting stars and letter matrices. */
	private static final int CONFIG_BYTES = 1152;

	private static final float GROUND = 4.0f;

	private final List<Letter> letters = new ArrayList<>();
	private final LetterWorld world = new LetterWorld();
	private final List<Dust> dust = new ArrayList<>();
	private final float[][] shooting = new float[4][];

	private boolean failed;
	private boolean wanted;
	private float blur;
	private float dim;
	/** Horizontal offset of the projection; 0.5 keeps it centred. */
	private float focus = 0.62f;
	private float blurShown;
	private float focusShown = 0.62f;
	private double time;
	private long lastNanos = System.nanoTime();
	private double nextHop = 2.0;
	private double nextShooting = 5.0;
	private float pointerX = 0.5f;
	private float pointerY = 0.5f;
	private float pointerGlow;
	private float parallaxX;
	private float parallaxY;
	private double clickAt = -100.0;
	private float clickX;
	private float clickY;
	private boolean hasPointer;
	private int hovered = -1;
	private float stageHalfWidth = 10.0f;
	private float wordWidth = 20.0f;
	private int pressedLetter = -1;
	private double pressedAt;
	private double pressX;
	private double pressY;
	private boolean dragging;
	private RenderPipeline scenePipeline;
	private RenderPipeline skyPipeline;
	private RenderPipeline resolvePipeline;
	private GpuBuffer terrain;
	private int terrainIndices;
	private GpuBuffer letterBuffer;
	private int letterIndices;
	private GpuTextureView builtFor;
	private StagedVertexBuffer dynamic;
	private GpuBuffer config;
	private GpuBuffer resolveConfig;
	private final ByteBuffer configBytes = ByteBuffer.allocateDirect(CONFIG_BYTES).order(ByteOrder.nativeOrder());
	private final ByteBuffer resolveBytes = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
	private GpuTexture color;
	private GpuTextureView colorView;
	private GpuTexture depth;
	private GpuTextureView depthView;
	private int targetW;
	private int targetH;
	private final Matrix4f viewProj = new Matrix4f();
	private final Matrix4f invViewProj = new Matrix4f();
	private final Vector3f camera = new Vector3f();

	private int screenW = 1;
	private int screenH = 1;
	private boolean quality = true;

	private TitleScene() {
	}

	public void request(float focus, float blur, float dim, boolean quality) {
		this.wanted = true;
		this.focus = focus;
		this.blur = blur;
		this.dim = dim;
		this.quality = quality;
	}

	/**
	 * The pointer, in GUI coordinates. Outside the window, or while the window is not focused, the
	 * pointer counts as absent.
	 */
	public void pointer(double x, double y, int width, int height) {
		if (!Minecraft.getInstance().isWindowActive() || x < 0 || y < 0 || x > width || y > height) {
			this.hasPointer = false;
			return;
		}
		// max(1, …) guards a zero-sized window.
		this.pointerX = (float) Math.max(0.0, Math.min(1.0, x / Math.max(1, width)));
		this.pointerY = (float) Math.max(0.0, Math.min(1.0, y / Math.max(1, height)));
		this.hasPointer = true;
	}

	/** Drop every letter in from above, staggered - the opening flourish. */
	public void intro() {
		// Lets go of any held letter before the drop takes over.
		this.world.release();
		for (int i = 0; i < this.letters.size(); i++) {
			Letter l = this.letters.get(i);
			l.mode = 2;
			l.start = this.time;
			// For the nine letters of WORD the last one leaves at 0.25 + 8·0.085 = 0.93 s.
			l.delay = 0.25 + i * 0.085;
			l.kicked = false;
		}
		// Called before the letters exist, the intro is kept pending and draw() runs it once they
		// are built.
		this.introPending = this.letters.isEmpty();
	}

	private boolean introPending = true;
	private float frameDt;
	private StagedVertexBuffer.Draw dynamicDraw;
	private StagedVertexBuffer.ExecuteInfo dynamicInfo;

	/**
	 * A click on a letter makes it hop. A click on the sky records the click position and launches
	 * a shooting star from there.
	 *
	 * @return the index of a picked letter, or {@code -1} for the sky
	 */
	public int click(double x, double y, int width, int height) {
		int hit = this.letterAt(x, y, width, height);
		if (hit >= 0) {
			this.jump(this.letters.get(hit), 1.35f, true);
			return hit;
		}
		this.sky(x, y, width, height);
		return -1;
	}

	private void sky(double x, double y, int width, int height) {
		float sx = (float) (x / width);
		float sy = (float) (y / height);
		this.clickAt = this.time;
		this.clickX = sx;
		this.clickY = 1.0f - sy;
		this.launchShootingStar(sx, 1.0f - sy);
	}

	/** Mouse down: remember the letter under the cursor. A pick is only a candidate until it moves. */
	public int press(double x, double y, int width, int height) {
		int hit = this.letterAt(x, y, width, height);
		if (hit < 0) {
			this.sky(x, y, width, height);
			return -1;
		}
		this.pressedLetter = hit;
		this.pressedAt = this.time;
		this.pressX = x;
		this.pressY = y;
		this.dragging = false;
		return hit;
	}

	/** Mouse moved while held. Past a small slop it becomes a drag that carries the letter. */
	public void drag(double x, double y, int width, int height) {
		if (this.pressedLetter < 0) {
			return;
		}
		float[] ground = this.groundPlane(x, y, width, height);
		if (ground == null) {
			return;
		}
		// The 4-pixel slop keeps a shaky click from turning into a drag. If the press point misses
		// the plane, the press stays a candidate and is retried on the next move.
		if (!this.dragging && Math.hypot(x - this.pressX, y - this.pressY) > 4.0) {
			float[] origin = this.groundPlane(this.pressX, this.pressY, width, height);
			Letter l = this.letters.get(this.pressedLetter);
			if (origin != null) {
				this.dragging = true;
				l.mode = 3;
				// Grabbing at the press point rather than the body keeps the offset between cursor
				// and letter.
				this.world.grab(l.body, origin[0], origin[1]);
			}
		}
		if (this.dragging) {
			// The 0.2 floor keeps a dragged letter from being pulled into the ground.
			this.world.target(ground[0], Math.max(0.2f, ground[1]));
		}
	}

	/**
	 * Mouse up. A held letter was dragged and simply lets go - wherever it was put. An unmoved press
	 * is a click and hops the letter instead.
	 *
	 * @return {@code true} when the press was a click that hopped the letter
	 */
	public boolean release() {
		int letter = this.pressedLetter;
		this.pressedLetter = -1;
		if (letter < 0) {
			return false;
		}
		if (this.dragging) {
			this.dragging = false;
			Letter l = this.letters.get(letter);
			this.world.release();
			// Back to mode 1 with kicked set, so it returns to rest once its body sleeps, without
			// a fresh throw.
			l.mode = 1;
			l.kicked = true;
			l.spin = false;
			return false;
		}
		this.jump(this.letters.get(letter), 1.35f, true);
		return true;
	}

	public int pressedLetter() {
		return this.pressedLetter;
	}

	public boolean holding() {
		return this.dragging;
	}

	/** Get every letter moving at once - the showcase uses it to stir a crowd of bodies. */
	public void jumpAll() {
		for (int i = 0; i < this.letters.size(); i++) {
			Letter l = this.letters.get(i);
			// Mode 0 first, so jump's 0.3 s re-hop guard cannot refuse a letter that is already
			// hopping.
			l.mode = 0;
			this.jump(l, 1.2f, true);
			// Set after jump, which zeroes delay, so the letters leave 0.04 s apart.
			l.delay = i * 0.04;
		}
	}

	/** Each letter's angle, sleep, mode, contact and rest angle this frame, for the showcase to report. */
	public String showcaseState() {
		StringBuilder out = new StringBuilder();
		for (Letter l : this.letters) {
			out.append(l.glyph.c())
					.append(String.format(" %.1f%s m%d t%b rest%.1f; ", Math.toDegrees(l.body.angle), l.body.asleep ? "z" : "", l.mode, l.body.touching, Math.toDegrees(l.restAngle)));
		}
		return out.toString();
	}

	/** Glide a held letter to a targetable point without synthesising mouse events. */
	public void showcaseDrag(int letter, float x, float y) {
		if (letter < 0 || letter >= this.letters.size()) {
			return;
		}
		Letter l = this.letters.get(letter);
		if (this.world.held() != l.body) {
			l.mode = 3;
			this.world.grab(l.body, l.body.x, l.body.y);
			this.dragging = true;
			this.pressedLetter = letter;
		}
		this.world.target(x, y);
	}

	private void advance() {
		long now = System.nanoTime();
		// A stall, such as a dragged window, advances at most 0.1 s, so the physics and the easing
		// never take one huge step.
		double dt = Math.min(0.1, (now - this.lastNanos) / 1.0E9);
		this.lastNanos = now;
		this.time += dt;
		this.frameDt = (float) dt;
		// Eases by min(1, dt·k) of the remaining gap per frame. At 60 fps and k = 7 that is about
		// 11%, and the cap stops an overshoot on long frames.
		this.blurShown += (this.blur - this.blurShown) * (float) Math.min(1.0, dt * 7.0);
		this.focusShown += (this.focus - this.focusShown) * (float) Math.min(1.0, dt * 5.0);
		this.pointerGlow += ((this.hasPointer ? 1 : 0) - this.pointerGlow) * (float) Math.min(1.0, dt * 3.0);
		// The camera leans towards the cursor; an absent pointer eases back to centre.
		float targetParallaxX = this.hasPointer ? this.pointerX - 0.5f : 0.0f;
		float targetParallaxY = this.hasPointer ? this.pointerY - 0.5f : 0.0f;
		this.parallaxX += (targetParallaxX - this.parallaxX) * (float) Math.min(1.0, dt * 2.5);
		this.parallaxY += (targetParallaxY - this.parallaxY) * (float) Math.min(1.0, dt * 2.5);

		if (this.time > this.nextHop && !this.letters.isEmpty()) {
			this.nextHop = this.time + ThreadLocalRandom.current().nextDouble(2.2, 4.5);
			Letter l = this.letters.get(ThreadLocalRandom.current().nextInt(this.letters.size()));
			if (l.mode == 0) {
				this.jump(l, ThreadLocalRandom.current().nextFloat(0.5f, 0.85f), false);
			}
		}
		if (this.time > this.nextShooting) {
			this.nextShooting = this.time + ThreadLocalRandom.current().nextDouble(6.0, 13.0);
			this.launchShootingStar(ThreadLocalRandom.current().nextFloat(0.2f, 0.95f), ThreadLocalRandom.current().nextFloat(0.72f, 0.95f));
		}

		// Every launch runs before the physics step so that velocities set this frame are
		// integrated now. settleAndPlace runs after it to read the result.
		for (Letter l : this.letters) {
			this.launch(l);
		}
		this.world.advance(this.frameDt);
		for (Letter l : this.letters) {
			this.settleAndPlace(l);
		}

		// Walks backwards so that removing by index leaves the unvisited entries in place.
		for (int i = this.dust.size() - 1; i >= 0; i--) {
			Dust d = this.dust.get(i);
			d.age += (float) dt;
			d.vy -= 9.5f * (float) dt;
			d.x += d.vx * dt;
			d.y += d.vy * dt;
			d.z += d.vz * dt;
			// Dust bounces on the ground and slows to rest.
			if (d.y < GROUND + d.size) {
				d.y = GROUND + d.size;
				d.vy = -d.vy * 0.3f;
				d.vx *= 0.6f;
				d.vz *= 0.6f;
			}
			if (d.age > d.life) {
				this.dust.remove(i);
			}
		}
	}

	private void jump(Letter l, float power, boolean spin) {
		// A held letter is never hopped, and a hop cannot restart within 0.3 s of the previous
		// one. An airborne letter is refused too.
		if (l.mode == 3 || l.mode == 1 && this.time - l.start < 0.3) {
			return;
		}
		if (!l.body.grounded()) {
			return;
		}
		l.mode = 1;
		l.start = this.time;
		l.delay = 0.0;
		l.power = power;
		l.spin = spin;
		l.kicked = false;
	}

	private void launch(Letter l) {
		LetterBody b = l.body;
		double elapsed = this.time - l.start - l.delay;
		if (l.mode == 2 && elapsed < 0.0) {
			// Until its delay passes, the letter waits 40 units up, upright.
			b.hold(l.home, b.restHeight(0.0f) + 40.0f, 0.0f);
		} else if (l.mode == 2 && !l.kicked) {
			l.kicked = true;
			b.hold(l.home, b.restHeight(l.restAngle) + 14.0f, 0.0f);
			this.throwLetter(l, -17.7f);
		} else if (l.mode == 1 && !l.kicked && elapsed >= 0.0) {
			l.kicked = true;
			// With g = 28 the apex is v²/(2g) = 1.2·power above the start. For power 1.35, v ≈ 9.5
			// and the letter rises about 1.6 units.
			this.throwLetter(l, (float) Math.sqrt(67.200005f * l.power));
		} else if (l.mode == 0 && this.time - l.restedAt > 2.5 && away(l)) {
			// Ambient life: a letter that has rested a while away from its spot, or lying askew,
			// hops back home - harder the further it has to come.
			float reach = 0.7f + Math.abs(l.home - b.x) * 0.08f;
			this.jump(l, Math.min(1.6f, reach), false);
		}
	}

	/** Whether a letter is off its spot, or a non-round letter is turned away from its rest angle. */
	private static boolean away(Letter l) {
		// Round letters skip the angle test. 0.15 rad is about 8.6°.
		return Math.abs(l.home - l.body.x) > 0.25f
				|| !l.body.round() && Math.abs(Math.IEEEremainder(l.restAngle - l.body.angle, Math.PI * 2)) > 0.15;
	}

	private void settleAndPlace(Letter l) {
		LetterBody b = l.body;
		if (b.impact > 4.0f) {
			// Strength is impact / 26, clamped to [0.35, 1.3]. An impact of 13 gives 0.5, i.e. 15
			// dust bits. A squash starts at most every 0.25 s and reaches its 0.22 cap at an
			// impact of 33.
			this.puff(l, Math.max(0.35f, Math.min(1.3f, b.impact / 26.0f)));
			if (this.time - l.squashAt > 0.25) {
				l.squashAt = this.time;
				l.squash = Math.min(0.22f, b.impact / 150.0f);
			}
		}
		// Cleared after reading, so one hit yields one puff.
		b.impact = 0.0f;

		// A hop or an intro drop counts as finished only once the letter has been thrown and its
		// body sleeps. A held letter never leaves mode 3 here.
		if (l.mode != 0 && l.mode != 3 && l.kicked && b.asleep) {
			l.mode = 0;
			l.restedAt = this.time;
		}

		float[] span = b.span();
		l.centre = (span[0] + span[1]) / 2.0f;
		l.height = Math.max(0.0f, b.y - b.restHeight(b.angle));
		float spin = 0.0f;
		if (l.mode == 1 && l.spin && l.kicked) {
			double s = Math.min(1.0, (this.time - l.thrownAt) / l.flight);
			// Ease in and out: 0.125 at a quarter of the flight, 0.875 at three quarters. The spin
			// is one full turn.
			double e = s < 0.5 ? 2 * s * s : 1 - Math.pow(-2 * s + 2, 2) / 2;
			spin = (float) (e * Math.PI * 2);
		}
		double squashT = this.time - l.squashAt;
		// A damped wobble: at impact the height is 1 − squash (0.78 at the 0.22 cap), and it rings
		// at 24 rad/s while decaying as e^(−8t). Past 0.8 s it is exactly 1.
		float squashScale = squashT < 0.8 ? 1.0f - (float) (Math.exp(-squashT * 8.0) * Math.cos(squashT * 24.0) * l.squash) : 1.0f;
		// Scaling x and z by 1/√y keeps the volume: inv²·squashScale = 1. The 0.3 floor bounds the
		// widening.
		float inv = (float) (1.0 / Math.sqrt(Math.max(0.3f, squashScale)));
		// Squash about the letter's centre on the ground, then place it at the body's position and
		// tilt; the hop spin turns it about the vertical axis.
		l.matrix.identity().translate(l.centre, GROUND, 0.0f).scale(inv, squashScale, inv)
				.translate(-l.centre, -GROUND, 0.0f)
				.translate(b.x, GROUND + b.y, 0.0f).rotateY(spin).rotateZ(b.angle)
				.translate(-b.comX, -b.comY, 0.0f);
	}

	/** Throw a letter to land on its spot, timed so it arrives turned to its rest angle. */
	private void throwLetter(Letter l, float vy) {
		LetterBody b = l.body;
		float g = LetterBody.GRAVITY;
		// Solves y = h + vy·t − g·t²/2 for landing, with a constant g of 28. For the intro throw
		// (vy = −17.7, h = 14), t = (−17.7 + √1097.3) / 28 ≈ 0.55 s.
		float flight = (vy + (float) Math.sqrt(vy * vy + 2.0f * g * Math.max(0.0f, b.y - b.restHeight(l.restAngle)))) / g;
		// IEEEremainder wraps the turn into [−π, π], so the letter takes the short way round. From
		// 350° to a rest angle of 0° it turns +10°, not −350°.
		float spin = (float) Math.IEEEremainder(l.restAngle - b.angle, Math.PI * 2);
		// Spreads the distance home and the turn over the flight time, so both finish as it lands.
		b.set(b.x, b.y, b.angle, (l.home - b.x) / flight, vy, spin / flight);
		l.thrownAt = this.time;
		l.flight = flight;
	}

	private void puff(Letter l, float strength) {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		int count = (int) (10 + 10 * strength);
		// There are never more than 220 dust bits in total.
		for (int i = 0; i < count && this.dust.size() < 220; i++) {
			Dust d = new Dust();
			double a = r.nextDouble(Math.PI * 2);
			float spread = l.footprint * 0.5f + 0.2f;
			d.x = l.centre + (float) Math.cos(a) * spread * r.nextFloat(0.4f, 1.0f);
			d.z = (float) Math.sin(a) * 0.675f;
			d.y = GROUND + 0.05f;
			float sp = r.nextFloat(1.2f, 3.2f) * strength;
			d.vx = (float) Math.cos(a) * sp;
			d.vz = (float) Math.sin(a) * sp;
			d.vy = r.nextFloat(1.5f, 3.5f) * strength;
			d.size = r.nextFloat(0.035f, 0.08f);
			d.life = r.nextFloat(0.6f, 1.1f);
			d.rgb = r.nextBoolean() ? 0x7E5A3C : 0x7FAE4F;
			this.dust.add(d);
		}
	}

	private void launchShootingStar(float sx, float sy) {
		for (int i = 0; i < this.shooting.length; i++) {
			// A slot is free when unused or older than 1.4 s. When all four are busy, the star is
			// dropped.
			if (this.shooting[i] == null || this.time - this.shooting[i][3] > 1.4) {
				// Stars from the right half get an angle near π and stars from the left half an
				// angle just below 0, so the two mirror each other.
				float angle = (float) (Math.PI + ThreadLocalRandom.current().nextDouble(0.25, 0.6) * (sx > 0.5f ? 1 : -1));
				if (sx <= 0.5f) {
					angle = (float) -ThreadLocalRandom.current().nextDouble(0.25, 0.6);
				}
				this.shooting[i] = new float[] { sx, sy, angle, (float) this.time };
				return;
			}
		}
	}

	/**
	 * The point on the letters' plane (z = 0) under a GUI-space coordinate, as x and height above
	 * the ground, or {@code null} when the view ray does not reach the plane.
	 */
	private float[] groundPlane(double mx, double my, int width, int height) {
		float nx = (float) (mx / width * 2 - 1);
		float ny = (float) (1 - my / height * 2);
		boolean zeroToOne = Gpu.depthZeroToOne();
		Vector4f near = new Vector4f(nx, ny, zeroToOne ? 0.0f : -1.0f, 1.0f);
		Vector4f far = new Vector4f(nx, ny, 1.0f, 1.0f);
		this.invViewProj.transform(near);
		this.invViewProj.transform(far);
		near.div(near.w);
		far.div(far.w);
		float dz = far.z - near.z;
		if (Math.abs(dz) < 1.0e-6f) {
			return null;
		}
		// Intersects the near-to-far segment with z = 0. A negative t means the plane lies behind
		// the near point.
		float t = -near.z / dz;
		if (t < 0.0f) {
			return null;
		}
		return new float[] { near.x + (far.x - near.x) * t, near.y + (far.y - near.y) * t - GROUND };
	}

	/**
	 * The letter whose rigid body is nearest the pointer, in stage units. Testing against the body
	 * where it actually is means a letter kicked away from its spot can still be grabbed.
	 */
	private int letterAt(double mx, double my, int width, int height) {
		float[] p = this.groundPlane(mx, my, width, height);
		if (p == null) {
			return -1;
		}
		int best = -1;
		// Up to a quarter unit outside a letter's outline still counts as a hit.
		float bestDist = 0.25f;
		// The smallest value wins, so among close letters the one the point lies deepest in is
		// picked.
		for (int i = 0; i < this.letters.size(); i++) {
			float d = outside(this.letters.get(i).body, p[0], p[1]);
			if (d < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	/** The largest signed distance from a point to any edge line of the body's outline. */
	private static float outside(LetterBody b, float px, float py) {
		float out = -Float.MAX_VALUE;
		int n = b.wx.length;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			float ex = b.wx[j] - b.wx[i];
			float ey = b.wy[j] - b.wy[i];
			float len = (float) Math.hypot(ex, ey);
			// Zero-length edges have no direction and are skipped.
			if (len < 1.0e-5f) {
				continue;
			}
			float side = ((px - b.wx[i]) * ey - (py - b.wy[i]) * ex) / len;
			out = Math.max(out, side);
		}
		return out;
	}

	/** Moving the pointer onto a resting letter makes it hop. */
	private void hover() {
		if (!this.hasPointer || this.letters.isEmpty() || this.dragging || this.pressedLetter >= 0) {
			return;
		}
		int idx = this.letterAt(this.pointerX * this.screenW, this.pointerY * this.screenH, this.screenW, this.screenH);
		// Only entering a new letter triggers a hop, and each letter waits 1 s between hover hops.
		if (idx != this.hovered && idx >= 0) {
			Letter l = this.letters.get(idx);
			if (l.mode == 0 && this.time - l.lastHover > 1.0) {
				l.lastHover = this.time;
				this.jump(l, 0.55f, false);
			}
		}
		this.hovered = idx;
	}

	public void render() {
		if (!this.wanted || !this.available()) {
			// Cleared on every call, so the scene draws only on frames that called request() since
			// the last render.
			this.wanted = false;
			return;
		}
		this.wanted = false;
		try {
			this.draw();
		} catch (RuntimeException e) {
			// Any failure disables the scene for good, because available() then reports false.
			this.failed = true;
			LOGGER.error("Title scene failed; menus fall back to the flat backdrop", e);
		}
	}

	public boolean available() {
		return !this.failed && ShaderSupport.ok(ShaderSupport.Effect.TITLE_SCENE);
	}

	private void draw() {
		Minecraft minecraft = Minecraft.getInstance();
		RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
		GpuDevice device = RenderSystem.getDevice();
		TextureAtlas atlas = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);

		if (this.scenePipeline == null) {
			this.buildPipelines();
		}
		if (this.letters.isEmpty()) {
			this.buildLetters(device);
		}
		// buildLetters must already have run here, because the terrain is sized from
		// stageHalfWidth, which buildLetters sets. A new atlas texture view means the sprite UVs
		// baked into the mesh are out of date, so the mesh is rebuilt.
		if (this.terrain == null || this.builtFor != atlas.getTextureView()) {
			this.buildTerrain(device, atlas);
		}
		if (this.introPending && !this.letters.isEmpty()) {
			this.introPending = false;
			this.intro();
		}
		this.screenW = minecraft.getWindow().getGuiScaledWidth();
		this.screenH = minecraft.getWindow().getGuiScaledHeight();

		this.advance();
		// Picking here and in the input handlers uses invViewProj from the last camera() call, so
		// it sees the previous frame's view.
		this.hover();

		// Supersample at twice the resolution when quality is on and the doubled width stays within 5120.
		int scale = this.quality && framebuffer.width * 2 <= 5120 ? 2 : 1;
		this.ensureTargets(device, framebuffer.width * scale, framebuffer.height * scale);
		this.camera(framebuffer.width, framebuffer.height);
		this.writeConfig();

		CommandEncoder encoder = device.createCommandEncoder();
		// Uploaded before the first pass that binds it.
		encoder.writeToBuffer(this.config.slice(), this.configBytes);

		try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz title sky", this.colorView, Optional.empty())) {
			pass.setPipeline(Gpu.pipeline(this.skyPipeline));
			pass.setUniform("SceneConfig", this.config);
			Gpu.drawFullscreen(pass);
		}

		// Shadows and dust are rebuilt into the staging buffer every frame.
		this.buildDynamic();

		RenderSystem.AutoStorageIndexBuffer shared = Gpu.sequentialBuffer(PrimitiveTopology.QUADS);
		// The shared sequential index buffer must cover the larger of the two meshes, and at least
		// one quad.
		GpuBuffer indices = shared.getBuffer(Math.max(6, Math.max(this.terrainIndices, this.letterIndices)));
		StagedVertexBuffer.ExecuteInfo dynamicBatch = this.dynamicInfo;

		try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz title world", this.colorView, Optional.empty(), this.depthView, OptionalDouble.of(CLEAR_FAR))) {
			pass.setPipeline(Gpu.pipeline(this.scenePipeline));
			pass.setUniform("SceneConfig", this.config);
			pass.setUniform("Sampler0", atlas.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST, true));
			if (this.terrainIndices > 0) {
				Gpu.vertices(pass, this.terrain);
				pass.setIndexBuffer(indices, shared.type());
				Gpu.drawIndexed(pass, this.terrainIndices, 0, 0);
			}
			if (dynamicBatch != null) {
				Gpu.vertices(pass, dynamicBatch.vertexBuffer());
				pass.setIndexBuffer(dynamicBatch.indexBuffer(), dynamicBatch.indexType());
				Gpu.drawIndexed(pass, dynamicBatch.indexCount(), dynamicBatch.firstIndex(), dynamicBatch.baseVertex());
			}
			if (this.letterIndices > 0) {
				Gpu.vertices(pass, this.letterBuffer);
				pass.setIndexBuffer(indices, shared.type());
				Gpu.drawIndexed(pass, this.letterIndices, 0, 0);
			}
		}

		// Every dynamic draw this frame has now been encoded, so the staging slice can rotate back in.
		if (this.dynamic != null && this.dynamicDraw != null) {
			this.dynamic.endFrame();
			this.dynamicDraw = null;
			this.dynamicInfo = null;
		}

		Std140Builder.intoBuffer(this.resolveBytes.clear()).putVec4(this.blurShown * 9.0f, this.dim, 0.55f, 0.0f);
		encoder.writeToBuffer(this.resolveConfig.slice(), this.resolveBytes.flip());
		try (RenderPass pass = Gpu.openPass(encoder, () -> "Temple.nz title resolve", framebuffer.getColorTextureView(), Optional.empty())) {
			pass.setPipeline(Gpu.pipeline(this.resolvePipeline));
			pass.setUniform("ResolveConfig", this.resolveConfig);
			pass.setUniform("SceneSampler", this.colorView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			Gpu.drawFullscreen(pass);
		}
	}

	/** This frame's dynamic geometry: a shadow plate under each letter and a small cube per piece of dust. */
	private void buildDynamic() {
		if (this.dynamic == null) {
			this.dynamic = new StagedVertexBuffer(() -> "Temple.nz title dynamic", 768 * 1024);
		}
		this.dynamicDraw = this.dynamic.appendDraw(Gpu.vertexFormat(this.scenePipeline), PrimitiveTopology.QUADS, null);
		VertexConsumer vc = this.dynamic.getVertexBuilder(this.dynamicDraw);
		for (Letter l : this.letters) {
			if (l.glyph.quads().isEmpty()) {
				continue;
			}
			float h = Math.max(0.0f, Math.min(20.0f, l.height));
			// Shade is 0.95 on the ground and halves by a height of 1.25. The height is clamped to
			// 20.
			float shade = 0.95f / (1.0f + h * 0.8f);
			// The plate lies under the letter's footprint, a touch wider and deeper than the letter,
			// and it spreads and fades as the letter rises.
			float hx = l.footprint * 0.55f + 0.35f + h * 0.08f;
			float hz = 0.975f + h * 0.08f;
			// Just above the ground.
			float y = GROUND + 0.015f;
			float cx = l.centre;
			int a = 251;
			int s = Math.round(shade * 255.0f);
			vc.addVertex(cx - hx, y, -hz).setUv(-1.0f, -1.0f).setColor(s, 0, 0, a).setNormal(0.0f, 1.0f, 0.0f);
			vc.addVertex(cx + hx, y, -hz).setUv(1.0f, -1.0f).setColor(s, 0, 0, a).setNormal(0.0f, 1.0f, 0.0f);
			vc.addVertex(cx + hx, y, hz).setUv(1.0f, 1.0f).setColor(s, 0, 0, a).setNormal(0.0f, 1.0f, 0.0f);
			vc.addVertex(cx - hx, y, hz).setUv(-1.0f, 1.0f).setColor(s, 0, 0, a).setNormal(0.0f, 1.0f, 0.0f);
		}
		for (Dust d : this.dust) {
			// Full size until 60% of its life, then linear to 0. At 80% of its life the dust is
			// half size.
			float fade = 1.0f - Math.max(0.0f, d.age / d.life - 0.6f) / 0.4f;
			float s = d.size * fade;
			if (s <= 0.002f) {
				continue;
			}
			box(vc, d.x, d.y, d.z, s, d.rgb);
		}
		this.dynamic.upload();
		this.dynamicInfo = this.dynamic.getExecuteInfo(this.dynamicDraw);
	}

	/** A small axis-aligned cube of one flat colour. */
	private static void box(VertexConsumer vc, float cx, float cy, float cz, float r, int rgb) {
		int red = rgb >> 16 & 0xFF;
		int green = rgb >> 8 & 0xFF;
		int blue = rgb & 0xFF;
		float[][] faces = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		for (float[] n : faces) {
			// u is any axis not parallel to n, and v = n × u completes the face. The scene
			// pipeline does not cull, so the winding does not matter.
			float[] u = n[0] != 0 ? new float[] { 0, 1, 0 } : new float[] { 1, 0, 0 };
			float[] v = new float[] { n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0] };
			float[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
			for (float[] c : corners) {
				float px = cx + (n[0] + u[0] * c[0] + v[0] * c[1]) * r;
				float py = cy + (n[1] + u[1] * c[0] + v[1] * c[1]) * r;
				float pz = cz + (n[2] + u[2] * c[0] + v[2] * c[1]) * r;
				vc.addVertex(px, py, pz).setUv(0.0f, 0.0f).setColor(red, green, blue, 250).setNormal(n[0], n[1], n[2]);
			}
		}
	}

	private void camera(int width, int height) {
		Vector3f target = new Vector3f(0.0f, 6.2320004f, 0.0f);
		// A slow sway plus the pointer parallax, as a yaw around the target.
		float yaw = (float) Math.sin(this.time * 0.045) * 0.06f + this.parallaxX * 0.08f;
		float swayDown = -this.parallaxY * 0.7f;
		float aspect = (float) width / Math.max(1, height);
		float hfov = (float) Math.tan(Math.toRadians(20.0)) * aspect;
		// Back off until the word fits the horizontal field of view, but never closer than 16.
		float distance = Math.max(16.0f, this.wordWidth / (1.12f * hfov));
		this.camera.set(target.x + (float) Math.sin(yaw) * distance, target.y + 1.1f + swayDown, target.z + (float) Math.cos(yaw) * distance);
		Matrix4f view = new Matrix4f().lookAt(this.camera, target, new Vector3f(0.0f, 1.0f, 0.0f));
		float far = 600.0f;
		Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(40.0), (float) width / Math.max(1, height), 0.2f, far, Gpu.depthZeroToOne());
		// Shift the projection sideways by the requested focus.
		float shear = (this.focusShown - 0.5f) * 2.0f;
		// The translation multiplies into clip w, so NDC x shifts by exactly shear. A focus of
		// 0.62 gives 0.24, i.e. the image moves 12% of the screen width.
		new Matrix4f().translation(shear, 0.0f, 0.0f).mul(proj, proj);
		proj.mul(view, this.viewProj);
		this.viewProj.invert(this.invViewProj);
	}

	private void writeConfig() {
		this.configBytes.clear();
		// The order must match the shader's SceneConfig block. The writes below take 1136 bytes: 2
		// matrices, 11 vec4s, 4 star slots and 12 letter matrices.
		Std140Builder builder = Std140Builder.intoBuffer(this.configBytes);
		builder.putMat4f(this.viewProj);
		builder.putMat4f(this.invViewProj);
		builder.putVec4(this.camera.x, this.camera.y, this.camera.z, 1.0f);

		Vector3f sun = new Vector3f(-0.55f, 0.12f, -0.83f).normalize();
		Vector3f fill = new Vector3f(0.45f, 0.62f, 0.64f).normalize();
		builder.putVec4(sun.x, sun.y, sun.z, 0.0f);
		builder.putVec4(fill.x, fill.y, fill.z, 0.0f);
		builder.putVec4(0.16f, 0.20f, 0.42f, 1.0f);
		builder.putVec4(1.05f, 0.62f, 0.38f, 1.0f);
		builder.putVec4(1.18f, 0.90f, 0.66f, 0.022f);
		builder.putVec4(0.62f, 0.58f, 0.72f, 0.0052f);

		int t = Theme.primary();
		builder.putVec4(srgb(t >> 16 & 0xFF), srgb(t >> 8 & 0xFF), srgb(t & 0xFF), 1.2f);

		builder.putVec4((float) this.time, 1.0f, this.screenW, this.screenH);
		builder.putVec4(this.pointerX, 1.0f - this.pointerY, this.pointerGlow, (float) (this.time - this.clickAt));
		builder.putVec4(this.clickX, this.clickY, 0.0f, 0.0f);
		for (float[] star : this.shooting) {
			if (star == null) {
				// An age of −1 marks an empty star slot.
				builder.putVec4(0.0f, 0.0f, 0.0f, -1.0f);
			} else {
				builder.putVec4(star[0], star[1], star[2], (float) (this.time - star[3]));
			}
		}
		// There are only 12 matrix slots, matching the letter index carried in vertex alpha.
		// Unused slots are sent as identity.
		for (int i = 0; i < 12; i++) {
			builder.putMat4f(i < this.letters.size() ? this.letters.get(i).matrix : new Matrix4f());
		}
		this.configBytes.flip();
	}

	/** An sRGB channel linearised and boosted. */
	private static float srgb(int channel) {
		// For example, 128 becomes 0.502^2.2 ≈ 0.22, then 0.31 after the boost.
		double c = channel / 255.0;
		return (float) Math.pow(c, 2.2) * 1.4f;
	}

	private void buildPipelines() {
		BindGroupLayout scene = BindGroupLayout.builder()
				.withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
				.withUniform("SceneConfig", UniformType.UNIFORM_BUFFER)
				.build();
		this.scenePipeline = RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/title_scene"))
				.withVertexShader(Identifier.fromNamespaceAndPath("templenz", "core/title_scene"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/title_scene"))
				.withBindGroupLayout(scene)
				.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
				.withDepthStencilState(new DepthStencilState(NEARER, true))
				.withCull(false)
				.build();

		this.skyPipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/title_sky"))
				.withVertexShader("core/screenquad")
				.withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/title_sky"))
				.withBindGroupLayout(BindGroupLayout.builder().withUniform("SceneConfig", UniformType.UNIFORM_BUFFER).build())
				.withColorTargetState(ColorTargetState.DEFAULT)
				.withDepthStencilState(Optional.empty())
				.build();

		this.resolvePipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/title_resolve"))
				.withVertexShader("core/screenquad")
				.withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/title_resolve"))
				.withBindGroupLayout(BindGroupLayout.builder()
						.withUniform("SceneSampler", UniformType.COMBINED_IMAGE_SAMPLER)
						.withUniform("ResolveConfig", UniformType.UNIFORM_BUFFER)
						.build())
				.withColorTargetState(ColorTargetState.DEFAULT)
				.withDepthStencilState(Optional.empty())
				.build();

		GpuDevice device = RenderSystem.getDevice();
		// Uniform buffers written from the CPU each frame.
		int usage = 136;
		this.config = device.createBuffer(() -> "Temple.nz title config", usage, CONFIG_BYTES);
		this.resolveConfig = device.createBuffer(() -> "Temple.nz title resolve config", usage, 16L);
	}

	/** The scene's pipelines, built on first use. */
	public java.util.List<RenderPipeline> pipelines() {
		if (this.scenePipeline == null) {
			this.buildPipelines();
		}
		return java.util.List.of(this.scenePipeline, this.skyPipeline, this.resolvePipeline);
	}

	/** @return the failing pipeline's location, or {@code null} when every scene shader compiles. */
	public String selfTest() {
		try {
			if (this.scenePipeline == null) {
				this.buildPipelines();
			}
			for (RenderPipeline pipeline : new RenderPipeline[] { this.scenePipeline, this.skyPipeline, this.resolvePipeline }) {
				if (!Gpu.precompile(pipeline)) {
					return pipeline.getLocation().toString();
				}
			}
			return null;
		} catch (RuntimeException e) {
			return "title scene: " + e;
		}
	}

	/** Build each letter's mesh from the bundled font and lay the word out on the stage. */
	private void buildLetters(GpuDevice device) {
		List<LetterMesh.Glyph> glyphs = LetterMesh.build(WORD, "/assets/templenz/font/inter_semibold.ttf", CAP, DEPTH);
		if (glyphs.isEmpty()) {
			// The exception reaches render(), which turns the scene off.
			throw new IllegalStateException("letter font missing");
		}
		// Each letter settles in isolation to find the pose it rests in.
		Rest[] settled = new Rest[glyphs.size()];
		float[] footprints = new float[glyphs.size()];
		float total = 0.0f;
		for (int i = 0; i < glyphs.size(); i++) {
			settled[i] = settle(glyphs.get(i));
			footprints[i] = settled[i].footprint();
			total += footprints[i] + LETTER_GAP;
		}
		// The gaps only go between letters, so the last one is taken off.
		total -= LETTER_GAP;

		float cursor = -total / 2.0f;
		int quads = 0;
		for (int i = 0; i < glyphs.size(); i++) {
			LetterMesh.Glyph glyph = glyphs.get(i);
			// The slot's centre plus rest.home, which shifts the body so its rest footprint is
			// centred on the slot.
			this.letters.add(new Letter(glyph, cursor + footprints[i] / 2.0f, settled[i]));
			cursor += footprints[i] + LETTER_GAP;
			quads += glyph.quads().size();
		}
		// Close the stage in around the word: walls just past its ends.
		this.stageHalfWidth = total / 2.0f + 2.5f;
		this.wordWidth = total;
		// Cleared so a rebuild does not leave the old bodies in the world.
		this.world.bodies.clear();
		for (Letter l : this.letters) {
			// The walls stand 1.9 units past the word's ends.
			l.body.wallMin = -this.stageHalfWidth + 0.6f;
			l.body.wallMax = this.stageHalfWidth - 0.6f;
			l.body.restAngle = l.restAngle;
			l.body.hold(l.home, l.body.restHeight(l.restAngle), l.restAngle);
			this.world.bodies.add(l.body);
		}

		try (ByteBufferBuilder scratch = new ByteBufferBuilder(Math.max(256, quads * 4 * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize()))) {
			BufferBuilder builder = Gpu.bufferBuilder(scratch, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
			for (int i = 0; i < this.letters.size(); i++) {
				for (LetterMesh.Quad q : this.letters.get(i).glyph.quads()) {
					float[] v = q.v();
					for (int k = 0; k < 4; k++) {
						int o = k * 6;
						// The alpha channel carries the letter's index, which picks its matrix.
						builder.addVertex(v[o], v[o + 1], v[o + 2]).setUv(q.side(), 0.0f).setColor(255, 255, 255, i).setNormal(v[o + 3], v[o + 4], v[o + 5]);
					}
				}
			}
			try (MeshData mesh = builder.build()) {
				if (mesh != null) {
					this.letterIndices = mesh.drawState().indexCount();
					this.letterBuffer = device.createBuffer(() -> "Temple.nz title letters", 32, mesh.vertexBuffer());
				}
			}
		}
	}

	/** Where a letter comes to rest, and the spread it covers there. */
	private record Rest(LetterBody body, float angle, float footprint, float home) {
	}

	private static Rest settle(LetterMesh.Glyph glyph) {
		LetterBody b = LetterBody.of(glyph);
		if (b == null) {
			// No outline to build a body from: a thin slab of the glyph's width stands in.
			float w = Math.max(0.2f, glyph.width());
			b = new LetterBody(List.of(new float[] { -w / 2, 0 }, new float[] { w / 2, 0 }, new float[] { w / 2, 0.2f }, new float[] { -w / 2, 0.2f }), 0.0f, 0.1f, 0.05f, 0.1f);
		}
		// A letter that cannot stand upright is dropped and left to settle, and keeps the angle it
		// comes to rest at.
		float angle = 0.0f;
		if (!b.standsUpright()) {
			b.set(0.0f, b.restHeight(0.0f) + 0.01f, 0.0f, 0.0f, -2.0f, 0.0f);
			b.settle(12.0f);
			// Wrapped into [−π, π].
			angle = (float) Math.IEEEremainder(b.angle, Math.PI * 2);
		}
		// Measure the footprint in the resting pose.
		b.hold(0.0f, b.restHeight(angle), angle);
		float[] span = b.span();
		return new Rest(b, angle, span[1] - span[0], -(span[0] + span[1]) / 2.0f);
	}

	/** Build the terrain mesh around the stage. */
	private void buildTerrain(GpuDevice device, TextureAtlas atlas) {
		// The old buffer is closed before it is replaced.
		if (this.terrain != null) {
			this.terrain.close();
			this.terrain = null;
		}
		this.builtFor = atlas.getTextureView();
		try (ByteBufferBuilder scratch = new ByteBufferBuilder(4 * 1024 * 1024)) {
			BufferBuilder builder = Gpu.bufferBuilder(scratch, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
			TitleTerrain.build(this.stageHalfWidth, name -> {
				TextureAtlasSprite sprite = atlas.getSprite(Identifier.withDefaultNamespace(name));
				return new float[] { sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1() };
			}, (positions, uvs, colours, nx, ny, nz, kind) -> {
				for (int k = 0; k < 4; k++) {
					int c = colours[k];
					// Faces tagged 252 carry 254 in the alpha of their first two vertices.
					int alpha = kind == TitleTerrain.KIND_SWAY && k < 2 ? TitleTerrain.KIND_CUTOUT : kind;
					builder.addVertex(positions[k * 3], positions[k * 3 + 1], positions[k * 3 + 2])
							.setUv(uvs[k * 2], uvs[k * 2 + 1])
							.setColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, alpha)
							.setNormal(nx, ny, nz);
				}
			});
			try (MeshData mesh = builder.build()) {
				if (mesh != null) {
					this.terrainIndices = mesh.drawState().indexCount();
					this.terrain = device.createBuffer(() -> "Temple.nz title terrain", 32, mesh.vertexBuffer());
				}
			}
		}
	}

	private void ensureTargets(GpuDevice device, int w, int h) {
		if (this.color != null && w == this.targetW && h == this.targetH) {
			return;
		}
		// Each view is closed before its texture. A failing close is ignored so the rest still
		// close.
		for (AutoCloseable c : new AutoCloseable[] { this.colorView, this.color, this.depthView, this.depth }) {
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignored) {
				}
			}
		}
		this.color = Gpu.createTexture(() -> "Temple.nz title colour", 12, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		this.colorView = device.createTextureView(this.color);
		this.depth = Gpu.createTexture(() -> "Temple.nz title depth", 8, GpuFormat.D32_FLOAT, w, h, 1, 1);
		this.depthView = device.createTextureView(this.depth);
		this.targetW = w;
		this.targetH = h;
	}

	/** A dust particle kicked up where a letter lands hard. */
	private static final class Dust {
		float x;
		float y;
		float z;
		float vx;
		float vy;
		float vz;
		float size;
		float age;
		float life;
		int rgb;
	}

	private static final class Letter {
		final LetterMesh.Glyph glyph;
		final float x;
		final LetterBody body;
		final float restAngle;
		final float home;
		final float footprint;
		final Matrix4f matrix = new Matrix4f();

		int mode;
		/**
		 * −100 marks these as long past, so the first hop, hover and squash check are not held
		 * back.
		 */
		double start = -100.0;
		double delay;
		float power;
		boolean spin;
		double lastHover = -100.0;

		// Updated each frame from the body.
		float centre;
		float height;
		boolean kicked;
		double thrownAt;
		float flight = 1.0f;
		double restedAt;
		double squashAt = -100.0;
		float squash;

		Letter(LetterMesh.Glyph glyph, float x, Rest rest) {
			this.glyph = glyph;
			this.x = x;
			this.centre = x;
			this.body = rest.body;
			this.footprint = rest.footprint();
			this.restAngle = rest.angle();
			this.home = x + rest.home();
		}
	}
}
