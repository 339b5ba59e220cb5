package nz.telnevio.client.gui.title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;

import org.joml.Matrix3x2fStack;

/**
 * The shared building blocks every Temple menu draws with: the frame clock,
 * the hit grid, eased hover and press state, text and icon helpers, and
 * colour maths.
 */
public final class TitleCanvas {
	/** A registered click target. */
	public record Hit(float x0, float y0, float x1, float y1, Runnable action, boolean sound) {
		public Hit(float x0, float y0, float x1, float y1, Runnable action) {
			this(x0, y0, x1, y1, action, true);
		}

		public boolean contains(double x, double y) {
			// Edges are inclusive, so a point exactly on the border hits.
			return x >= this.x0 && x <= this.x1 && y >= this.y0 && y <= this.y1;
		}
	}

	/** The fallback accent used if the theme ever reports no primary colour. */
	private static final int ACCENT_FALLBACK = 0xFFE9B949;

	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Button centres, keyed by name.
	 */
	private final Map<String, float[]> buttonCentres = new HashMap<>();
	/**
	 * Hit regions of the last-drawn rows, by row index.
	 */
	private final Map<Integer, Hit> rowHits = new HashMap<>();
	/**
	 * Per-key hover glow amounts.
	 */
	private final Map<String, Float> glow = new HashMap<>();
	private String pressedKey;
	private double pressedKeyAt = -100;
	private double time;
	private long lastNanos = System.nanoTime();
	private float frameDt;
	private float s = 1;
	private float mouseX, mouseY;
	private int width, height;

	/** The renderer. */
	public Ui ui() {
		return TempleNzClient.ui();
	}

	/**
	 * Starts a frame: captures the clock and the mouse in design units and
	 * resets the hit grid.
	 */
	public void begin(int mouseXPixels, int mouseYPixels, int screenW, int screenH) {
		final long now = System.nanoTime();
		// The step is capped at 0.1 s so a stalled frame does not jump animations forward. The
		// first frame measures from construction.
		final double dt = Math.min(0.1, (now - this.lastNanos) / 1e9);
		this.lastNanos = now;
		this.time += dt;
		this.frameDt = (float) dt;
		// Mouse and screen sizes are divided by this factor to get design units.
		this.s = UiScale.factor() * 1.08f;
		this.mouseX = mouseXPixels / this.s;
		this.mouseY = mouseYPixels / this.s;
		this.width = screenW;
		this.height = screenH;
		// Click targets are rebuilt every frame; button centres and glow amounts persist across
		// frames.
		this.hits.clear();
		this.rowHits.clear();
	}

	/**
	 * Seconds elapsed, with each frame's step capped at 0.1.
	 */
	public double time() {
		return this.time;
	}

	public float dt() {
		return this.frameDt;
	}

	/**
	 * Pixels per design unit this frame.
	 */
	public float s() {
		return this.s;
	}

	public float mouseX() {
		return this.mouseX;
	}

	public float mouseY() {
		return this.mouseY;
	}

	public float designW() {
		return this.width / this.s;
	}

	public float designH() {
		return this.height / this.s;
	}

	public List<Hit> hits() {
		return this.hits;
	}

	public Map<String, float[]> buttonCentres() {
		return this.buttonCentres;
	}

	public Map<Integer, Hit> rowHits() {
		return this.rowHits;
	}

	/**
	 * Registers a click target.
	 */
	public Hit hit(float x0, float y0, float x1, float y1, Runnable action) {
		final Hit hit = new Hit(x0, y0, x1, y1, action);
		this.hits.add(hit);
		return hit;
	}

	/**
	 * Registers a click target with an explicit press sound flag.
	 */
	public Hit hit(float x0, float y0, float x1, float y1, Runnable action, boolean pressSound) {
		final Hit hit = new Hit(x0, y0, x1, y1, action, pressSound);
		this.hits.add(hit);
		return hit;
	}

	/**
	 * Whether the mouse sits inside a design-unit rectangle.
	 */
	public boolean over(float x0, float y0, float x1, float y1) {
		return this.mouseX >= x0 && this.mouseX <= x1 && this.mouseY >= y0 && this.mouseY <= y1;
	}

	/** Frame-rate-independent exponential approach toward a target. */
	public float approach(float value, float target, float rate) {
		// With rate 14 at 60 fps, each frame closes about 21% of the gap (1 − e^−0.233), whatever
		// the frame rate.
		return value + (target - value) * (1 - (float) Math.exp(-rate * this.frameDt));
	}

	/** Eases a keyed 0-1 glow up while {@code active}, down otherwise. */
	public float glow(String key, boolean active) {
		// A key seen for the first time starts at its target, so it does not fade in on first
		// appearance.
		final float current = this.glow.getOrDefault(key, active ? 1f : 0f);
		final float next = approach(current, active ? 1f : 0f, 14);
		this.glow.put(key, next);
		return next;
	}

	/** The 0-1 press animation for a key (navigation and buttons). */
	public float pressed(String key) {
		if (!key.equals(this.pressedKey)) return 0;
		final float t = (float) ((this.time - this.pressedKeyAt) / 0.20);
		// t runs 0 to 1 over 0.2 s. The pulse peaks at t = 0.3125 at about 0.825, reaches 0 at t =
		// 0.625 and stays 0. Only the most recent key animates.
		return t >= 1 ? 0 : 1.2f * (float) Math.sin(Math.PI * Math.min(1, t * 1.6f)) * (1 - t);
	}

	/** Presses a key: animation, then the action. */
	public void press(String key, Runnable action) {
		// The press time is recorded before the action runs, so the action cannot delay the
		// animation's start.
		this.pressedKey = key;
		this.pressedKeyAt = this.time;
		action.run();
	}

	// ---- text & icons ----

	/**
	 * Draws text vertically centred on a point — the menus' text origin.
	 */
	public void label(String text, float x, float middleY, float size, int argb, FontDescription font) {
		ui().textMiddle(text, x, middleY, size, argb, font);
	}

	/**
	 * Draws a 64×64 texture scaled to {@code size}, or a placeholder tile with
	 * an icon when there is no texture.
	 */
	public void blitIcon(GuiGraphicsExtractor graphics, Identifier identifier, float x, float y, float size, float alpha, Icons.Icon tile) {
		if (identifier == null) {
			ui().fill(x, y, size, size, 8, 0x1AFFFFFF);
			Icons.draw(graphics, tile, (x + size / 2) * this.s, (y + size / 2) * this.s, 16 * this.s, fade(0x99FFFFFF, alpha));
			return;
		}
		final Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(x * this.s, y * this.s);
		// Scales the 64-unit texture to size design units.
		pose.scale(size * this.s / 64f, size * this.s / 64f);
		graphics.blit(RenderPipelines.GUI_TEXTURED, identifier, 0, 0, 0, 0, 64, 64, 64, 64, 64, 64, TitleCanvas.fade(0xFFFFFFFF, alpha));
		pose.popMatrix();
	}

	// ---- maths & colour ----

	public int accent() {
		final int accent = Theme.primary();
		// Zero counts as "no colour", so a transparent-black primary also falls back.
		return accent != 0 ? accent : ACCENT_FALLBACK;
	}

	public static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	public static float smooth(float t) {
		t = clamp(t);
		return t * t * (3 - 2 * t);
	}

	/**
	 * Channel-wise colour interpolation.
	 */
	public static int mix(int a, int b, float t) {
		t = clamp(t);
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			final int from = a >>> shift & 255;
			final int to = b >>> shift & 255;
			// Each byte is rounded on its own: mix(0xFF000000, 0xFFFFFFFF, 0.5) gives 0xFF808080.
			result |= Math.round(from + (to - from) * t) << shift;
		}
		return result;
	}

	/**
	 * Ease-out cubic.
	 */
	public static float ease(float t) {
		t = 1 - clamp(t);
		return 1 - t * t * t;
	}

	/**
	 * Rescales a colour's alpha channel by a 0-1 fade.
	 */
	public static int fade(int argb, float a) {
		// Only alpha scales: fade(0xD9FFFFFF, 0.5) has alpha round(217 × 0.5) = 109, or 0x6D.
		return Math.round((argb >>> 24 & 255) * clamp(a)) << 24 | Theme.rgb(argb);
	}

	/**
	 * Capitalises a phrase for a label.
	 */
	public static String cap(String text) {
		// An empty string is returned unchanged.
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Elides text with an ellipsis if it exceeds a design-unit width.
	 */
	public static String ellipsize(Ui ui, String text, FontDescription font, float size, float maxWidth) {
		if (text == null) return "";
		if (ui.textWidth(text, font, size) <= maxWidth) return text;
		String value = text;
		// Keeps at least one character, so very narrow widths can still overflow.
		while (value.length() > 1 && ui.textWidth(value + "\u2026", font, size) > maxWidth)
			value = value.substring(0, value.length() - 1);
		return value + "\u2026";
	}
}
