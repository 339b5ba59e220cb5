package nz.telnevio.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Draws antialiased, gradient sparkline fills.
 *
 * <p>The series is rendered anti-aliased into a {@code BufferedImage} and uploaded to a dynamic
 * texture, which is then blitted to the screen.
 *
 * <p>One instance per graph — the dynamic texture is created once and recreated only when the
 * on-screen size changes.
 */
public final class SmoothGraph {
  private final Identifier id;
  private DynamicTexture texture;
  private BufferedImage image;
  private int[] pixels;
  private int width;
  private int height;

  /** @param textureId a unique, stable name for this graph (becomes a GPU texture). */
  public SmoothGraph(String textureId) {
    this.id = Identifier.fromNamespaceAndPath("templenz", "graph/" + textureId);
  }

  /**
   * Renders {@code values} (0–1) across the {@code w}×{@code h} GUI-unit box at ({@code x},{@code y}).
   *
   * @param values evenly spaced samples, index 0 = left. Clamped to [0,1].
   * @param n      number of samples to draw.
   * @param argb   curve colour; its alpha is ignored — the fill is faded from the curve.
   * @param stroke curve thickness in GUI units.
   */
  public void draw(
      GuiGraphicsExtractor gg,
      float x,
      float y,
      float w,
      float h,
      float[] values,
      int n,
      int argb,
      float stroke) {
    // Fewer than two samples leaves no segment to draw, and the curve loop below reads px[i + 1],
    // so it needs n of at least 2. Boxes under 2 units are skipped too.
    if (n < 2 || w < 2 || h < 2) {
      return;
    }
    float scale = Minecraft.getInstance().getWindow().getGuiScale();
    // The box is measured in GUI units but rasterised in screen pixels, e.g. w = 60 at GUI scale 3
    // gives pw = 180. The floor of 2 keeps the image drawable after rounding.
    int pw = Math.max(2, Math.round(w * scale));
    int ph = Math.max(2, Math.round(h * scale));
    ensure(pw, ph);

    // The image is reused between frames, so the Clear fill wipes last frame's pixels to
    // transparent before normal blending resumes.
    Graphics2D g = image.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, pw, ph);
    g.setComposite(AlphaComposite.SrcOver);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    float sw = Math.max(1f, stroke * scale);
    // The highest sample sits 3.4 stroke widths below the top edge, which covers the end dot's
    // 3.4-width radius and the 1.6-width half of the glow stroke.
    float top = sw * 3.4f;
    float bottom = ph - 1f;
    Path2D curve = new Path2D.Float();
    float[] px = new float[n];
    float[] py = new float[n];
    for (int i = 0; i < n; i++) {
      // The last sample stops the same margin short of the right edge, e.g. pw = 180 with sw = 3
      // puts it at x = 169.8.
      px[i] = (pw - top) * i / (n - 1f);
      // A value of 1 lands on top and 0 on bottom; out-of-range values are pinned there.
      py[i] = bottom - (bottom - top) * Math.max(0f, Math.min(1f, values[i]));
    }
    curve.moveTo(px[0], py[0]);
    // Each sample is a control point and the curve passes through the midpoints between samples.
    // Only the first and last samples lie on the line. With n = 2 the loop is skipped and the
    // result is a straight segment.
    for (int i = 1; i < n - 1; i++) {
      float mx = (px[i] + px[i + 1]) / 2f;
      float my = (py[i] + py[i + 1]) / 2f;
      curve.quadTo(px[i], py[i], mx, my); // smooth through midpoints
    }
    curve.lineTo(px[n - 1], py[n - 1]);

    Color strongColor = new Color(argb & 0xFFFFFF);

    // Copies the curve and closes it down to the bottom edge so the area under the line can be
    // filled.
    Path2D fill = new Path2D.Float(curve);
    fill.lineTo(px[n - 1], bottom);
    fill.lineTo(px[0], bottom);
    fill.closePath();
    // The fill runs from alpha 110 at the highest point down to 0 at the bottom edge.
    Color topColor = new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 110);
    Color zero = new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 0);
    g.setPaint(new GradientPaint(0, top, topColor, 0, bottom, zero));
    g.fill(fill);

    // A wide, faint copy of the stroke is drawn first so the sharp stroke lands on top of it.
    g.setStroke(new BasicStroke(sw * 3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.setColor(new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 46));
    g.draw(curve);
    g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.setColor(strongColor);
    g.draw(curve);

    // DstIn keeps the existing colours and multiplies their alpha by the paint's alpha. The left
    // edge drops to 70/255, about 27%, rising to full from 60% of the width onward.
    g.setComposite(AlphaComposite.DstIn);
    g.setPaint(
        new GradientPaint(
            0,
            0,
            new Color(0, 0, 0, 70),
            pw * 0.6f,
            0,
            new Color(0, 0, 0, 255)));
    g.fillRect(0, 0, pw, ph);
    g.setComposite(AlphaComposite.SrcOver);

    // The end dot is drawn after the fade so it stays at full strength.
    float endX = px[n - 1];
    float endY = py[n - 1];
    float dot = sw * 3.4f;
    g.setColor(new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 80));
    g.fill(new Ellipse2D.Float(endX - dot, endY - dot, dot * 2, dot * 2));
    float dot2 = sw * 1.9f;
    g.setColor(Color.WHITE);
    g.fill(new Ellipse2D.Float(endX - dot2, endY - dot2, dot2 * 2, dot2 * 2));
    g.dispose();

    // The int buffer is row-major and pw wide, so pixel (px2, py2) is at index py2 * pw + px2.
    image.getRGB(0, 0, pw, ph, pixels, 0, pw);
    NativeImage pixelsNative = texture.getPixels();
    for (int py2 = 0; py2 < ph; py2++) {
      for (int px2 = 0; px2 < pw; px2++) {
        pixelsNative.setPixel(px2, py2, pixels[py2 * pw + px2]);
      }
    }
    // The texture is re-uploaded on every call, so the image is redrawn each frame.
    texture.upload();

    Matrix3x2fStack pose = gg.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    // Scaling by 1/scale maps one texture pixel to one screen pixel, so the pw×ph blit covers
    // about w×h GUI units.
    pose.scale(1f / scale, 1f / scale);
    gg.blit(id, 0, 0, pw, ph, 0f, 1f, 0f, 1f);
    pose.popMatrix();
  }

  /**
   * Recreates the image, buffer and texture only on first use or when the pixel size changes.
   * Otherwise all three are reused.
   */
  private void ensure(int pw, int ph) {
    if (texture != null && pw == width && ph == height) {
      return;
    }
    width = pw;
    height = ph;
    image = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
    pixels = new int[pw * ph];
    TextureManager tm = Minecraft.getInstance().getTextureManager();
    if (texture != null) {
      // The old texture is released before a new one is registered under the same id.
      tm.release(id);
    }
    texture = new DynamicTexture(() -> "Temple graph", pw, ph, true);
    tm.register(id, texture);
  }
}
