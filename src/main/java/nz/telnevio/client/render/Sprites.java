package nz.telnevio.client.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * HUD drawing primitives made of loaded art, drawn as textured quads (with tint) through
 * {@link RenderPipelines#GUI_TEXTURED}.
 */
public final class Sprites {
  /**
   * All arrow and chevron art is SIZE×SIZE texels; draw() scales it to the requested size.
   */
  private static final int SIZE = 128;
  private static final Identifier ARROW = id("nav_arrow");
  private static final Identifier ARROW_SHADOW = id("nav_arrow_shadow");
  private static final Identifier CHEVRON = id("waypoint_chevron");
  private static final Identifier CHEVRON_SHADOW = id("waypoint_chevron_shadow");
  private static final Identifier LINE = id("line");
  private static final Identifier DOT = id("dot");

  /** Share of the line and dot art taken up by the stroke itself. */
  private static final float LINE_CORE = 0.6875f;

  private Sprites() {}

  private static Identifier id(String name) {
    return Identifier.fromNamespaceAndPath("templenz", "textures/gui/" + name + ".png");
  }

  /**
   * Draws a navigation arrow centred on ({@code x}, {@code y}), rotated by {@code radians}, with a
   * drop shadow. {@code size} is the drawn size of the texture.
   */
  public static void arrow(
      GuiGraphicsExtractor gg, float x, float y, float size, float radians, int argb) {
    // The shadow is drawn first so the arrow covers it. It is offset down-right by 3% and 7% of
    // size and tinted black at alpha 0x8C.
    draw(gg, ARROW_SHADOW, x + size * 0.03f, y + size * 0.07f, size, radians, 0.5f, 0.5f, 0x8C000000);
    draw(gg, ARROW, x, y, size, radians, 0.5f, 0.5f, argb);
  }

  /**
   * Draws the pin marker anchored at ({@code tipX}, {@code tipY}), returning a y above it.
   */
  public static float marker(GuiGraphicsExtractor gg, float tipX, float tipY, float size, int argb) {
    // The chevron tip sits at 0.71875 × 128 = 92 texels down the art.
    float pivot = 0.71875f;
    draw(
        gg,
        CHEVRON_SHADOW,
        tipX,
        tipY + size * 0.03f,
        size,
        0,
        0.5f,
        pivot,
        ((argb >>> 24) * 3 / 5) << 24);
    draw(gg, CHEVRON, tipX, tipY, size, 0, 0.5f, pivot, argb);
    // Returns 56/128 of size above the tip, e.g. 14 units for a 32-unit marker.
    return tipY - size * 56.0f / SIZE;
  }

  /**
   * Stretches the 4-wide line artwork along ({@code x1},{@code y1}) → ({@code x2},{@code y2}) at
   * {@code thickness}, then puts a dot at the end. {@code thickness} is the stroke being asked for,
   * not the size of the art: the art is rescaled so the drawn stroke is that thick.
   */
  public static void line(
      GuiGraphicsExtractor gg, float x1, float y1, float x2, float y2, float thickness, int argb) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    float len = (float) Math.sqrt(dx * dx + dy * dy);
    // The stroke fills only LINE_CORE of the art's height, so the art is scaled up to make the
    // visible stroke match thickness. For example, thickness 2.2 gives art 3.2 units tall.
    float s = thickness / LINE_CORE;
    // A near-zero length gives no stable angle and scales the art to nothing, so only the dot is
    // drawn.
    if (len > 0.01f) {
      Matrix3x2fStack pose = gg.pose();
      pose.pushMatrix();
      pose.translate(x1, y1);
      pose.rotate((float) Math.atan2(dy, dx));
      // This maps the 4×32 art onto len × s. The following -16 shift is applied before scaling and
      // centres the art's height on the line.
      pose.scale(len / 4.0f, s / 32.0f);
      pose.translate(0.0f, -16.0f);
      blitGui(gg, LINE, 0, 0, 4, 32, argb);
      pose.popMatrix();
    }
    dot(gg, x2, y2, thickness, argb);
  }

  /** Draws the anchor dot sized to meet a {@code thickness}-wide chain at its centre. */
  public static void dot(GuiGraphicsExtractor gg, float cx, float cy, float thickness, int argb) {
    // Uses the same scale as line() so the dot's core matches the stroke width.
    float size = thickness / LINE_CORE;
    Matrix3x2fStack pose = gg.pose();
    pose.pushMatrix();
    pose.translate(cx - size / 2.0f, cy - size / 2.0f);
    pose.scale(size / 32.0f, size / 32.0f);
    blitGui(gg, DOT, 0, 0, 32, 32, argb);
    pose.popMatrix();
  }

  /**
   * @param pivotX/pivotY where {@code (x, y)} lands, as fractions of the texture.
   */
  private static void draw(
      GuiGraphicsExtractor gg,
      Identifier tex,
      float x,
      float y,
      float size,
      float radians,
      float pivotX,
      float pivotY,
      int argb) {
    Matrix3x2fStack pose = gg.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    if (radians != 0) {
      pose.rotate(radians);
    }
    pose.scale(size / SIZE, size / SIZE);
    // This shift comes after the scale, so it is in texels. It moves the pivot fraction of the art
    // onto (x, y), and the rotation turns around that point.
    pose.translate(-pivotX * SIZE, -pivotY * SIZE);
    blitGui(gg, tex, 0, 0, SIZE, SIZE, argb);
    pose.popMatrix();
  }

  /** Blits the whole {@code drawW}×{@code drawH} texture at its own size, tinted by {@code argb}. */
  private static void blitGui(
      GuiGraphicsExtractor gg, Identifier tex, int x, int y, int drawW, int drawH, int argb) {
    gg.blit(
        RenderPipelines.GUI_TEXTURED,
        tex,
        x,
        y,
        0,
        0,
        drawW,
        drawH,
        drawW,
        drawH,
        drawW,
        drawH,
        argb);
  }
}
