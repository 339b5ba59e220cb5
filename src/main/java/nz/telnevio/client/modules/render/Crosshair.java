package nz.telnevio.client.modules.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.UserTexture;
import nz.telnevio.client.util.FilePicker;
import nz.telnevio.client.util.HitConfirm;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

import org.joml.Matrix3x2fStack;

/**
 * Crosshair: a built-in cross, T, circle, chevron or plain dot, or your own PNG, in any {@code
 * Colour}, sized in {@code Size} / {@code Length}, with an optional {@code Outline}.
 *
 * <p>It can widen while you move or are in the air, or while your attack recharges, and a ring can
 * show how recharged your attack is. When you land a hit you can make it pulse, change colour or
 * spin.
 *
 * <p>The built-in shapes are drawn into a {@link DynamicTexture} in screen pixels and blitted from
 * there. The texture is repainted and uploaded only when something that changes its pixels does.
 */
public final class Crosshair extends Module {

    private static final int WHITE = 0xFFFFFFFF;
    /**
     * These names must match the Style options exactly. shape() and the visibility rules depend on
     * them.
     */
    private static final List<String> SHAPES = List.of(
            "Cross", "Cross + dot", "Dot", "Circle", "Circle + dot", "T", "Chevron");

    /**
     * The field is set by the constructor, so the most recently constructed module is the one
     * returned.
     */
    private static volatile Crosshair instance;

    private final ModeSetting style;
    private final FileSetting image;
    private final NumberSetting size;
    private final NumberSetting length;
    private final NumberSetting thickness;
    private final NumberSetting gap;
    private final NumberSetting dotSize;
    private final BoolSetting outline;
    private final NumberSetting outlineWidth;
    private final ModeSetting dynamic;
    private final NumberSetting spread;
    private final BoolSetting chargeRing;
    private final ColorSetting color;
    private final ModeSetting reaction;
    private final ColorSetting flashColor;
    private final NumberSetting reactionTime;
    private final ModeSetting spin;
    private final NumberSetting spinSpeed;

    private final UserTexture picture;
    private long hitAt;
    private long lastFrame;
    /** Spin angle in degrees. */
    private double angle;
    private double turnRate;
    private double turnTarget;
    /** Eased dynamic gap amount, from 0 (closed) to 1 (fully spread). */
    private double open;

    private final Identifier shapeId = Identifier.fromNamespaceAndPath("templenz", "crosshair/shape");
    private DynamicTexture texture;
    private BufferedImage canvas;
    private int texSize;
    private String painted = "";

    public Crosshair() {
        super("Crosshair", Category.COSMETICS, "Replaces the crosshair with a built-in shape or your own image, in any colour. It can widen while you move, show your attack charge, spin, and react to hits.");
        style = add(new ModeSetting("Style",
                List.of("Default", "Cross", "Cross + dot", "Dot", "Circle", "Circle + dot", "T", "Chevron", "Custom image"),
                "Default").describe("Default is Minecraft's crosshair. Custom image uses a picture you choose (a PNG with a transparent background works best). The rest are built-in shapes you can size below."));
        image = add(new FileSetting("Image", List.of("png", "jpg", "jpeg", "bmp"))
                .describe("The crosshair image. It reloads automatically when the file changes.")
                .visibleWhen(() -> style.is("Custom image")));
        size = add(new NumberSetting("Size", 15, 5, 64, 1, " px")
                .describe("Image size in GUI pixels. Minecraft's crosshair is 15.")
                .visibleWhen(() -> style.is("Custom image")));
        length = add(new NumberSetting("Length", 4.0, 1.0, 14.0, 0.5, " px")
                .describe("Length of each line, or the circle's size.")
                .visibleWhen(() -> shape() && !style.is("Dot")));
        thickness = add(new NumberSetting("Thickness", 1.0, 0.5, 4.0, 0.25, " px")
                .describe("Line thickness.")
                .visibleWhen(() -> shape() && !style.is("Dot")));
        gap = add(new NumberSetting("Gap", 2.0, 0.0, 12.0, 0.5, " px")
                .describe("Space between the centre and the lines.")
                .visibleWhen(() -> shape() && !style.is("Dot")));
        dotSize = add(new NumberSetting("Dot size", 1.0, 0.5, 5.0, 0.25, " px")
                .describe("Size of the centre dot.")
                .visibleWhen(() -> style.is("Dot") || style.get().endsWith("+ dot")));
        outline = add(new BoolSetting("Outline", true)
                .describe("Adds a thin dark outline so the crosshair stays visible on bright backgrounds.")
                .visibleWhen(this::shape));
        outlineWidth = add(new NumberSetting("Outline width", 0.5, 0.25, 2.0, 0.25, " px")
                .describe("Outline thickness.")
                .visibleWhen(() -> shape() && outline.get()));
        dynamic = add(new ModeSetting("Dynamic gap", List.of("Off", "Movement", "Attack charge"), "Off")
                .describe("Movement widens the gap while you move or are in the air. Attack charge widens it while your weapon recharges.")
                .visibleWhen(() -> shape() && !style.is("Dot")));
        spread = add(new NumberSetting("Spread", 4.0, 1.0, 12.0, 0.5, " px")
                .describe("How far the gap widens at most.")
                .visibleWhen(() -> shape() && !style.is("Dot") && !dynamic.is("Off")));
        chargeRing = add(new BoolSetting("Charge ring", false)
                .describe("A ring around the crosshair that fills as your attack recharges.")
                .visibleWhen(this::shape));
        color = add(new ColorSetting("Colour", WHITE)
                .describe("Crosshair colour. With Default, white keeps Minecraft's inverted look, which shows on any background."));
        reaction = add(new ModeSetting("On hit", List.of("Off", "Pulse", "Flash"), "Off")
                .describe("Pulse briefly enlarges it when a hit lands. Flash switches to the flash colour and fades back."));
        flashColor = add(new ColorSetting("Flash colour", 0xFFFF4A4A)
                .describe("Colour used by Flash.")
                .visibleWhen(() -> reaction.is("Flash")));
        reactionTime = add(new NumberSetting("Reaction time", 260, 80, 800, 20, " ms")
                .describe("How long the pulse or flash lasts.")
                .visibleWhen(() -> !reaction.is("Off")));
        spin = add(new ModeSetting("Spin", List.of("Off", "Always", "On hit"), "Off")
                .describe("Always turns it continuously. On hit turns it a quarter turn each time a hit lands."));
        spinSpeed = add(new NumberSetting("Spin speed", 180.0, -720.0, 720.0, 15.0, "°/s")
                .describe("Rotation speed in degrees per second. Negative values turn it the other way.")
                .visibleWhen(() -> spin.is("Always")));
        picture = new UserTexture("crosshair",
                () -> style.is("Custom image") ? FilePicker.path(image) : null);
        HitConfirm.listen(new HitConfirm.Listener() {
            @Override
            public void hit(LivingEntity by, Vec3 from) {
                hitAt = System.nanoTime();
                if (spin.is("On hit")) {
                    // Hits add up, so several quick hits queue several quarter turns.
                    turnTarget += 90.0;
                }
            }

            @Override
            public void kill(Entity entity, int count, Vec3 from) {}
        });
        instance = this;
    }

    /** The running instance, or null when the module is off. */
    public static Crosshair active() {
        return instance != null && instance.isEnabled() ? instance : null;
    }

    private boolean shape() {
        return SHAPES.contains(style.get());
    }

    /**
     * Draws the crosshair in place of the vanilla sprite: a built-in shape, the custom image, or the
     * original sprite (tinted unless the colour is white), with spin, pulse and flash applied around
     * its centre.
     */
    public void draw(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier original,
                     int x, int y, int width, int height) {
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so after a stall every eased value moves
        // at most one tenth of a second's worth.
        double dt = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) / 1e9);
        // age is the elapsed fraction of the reaction time. At 1 or more the effect is over.
        float age = (now - hitAt) / 1e6f / reactionTime.getFloat();
        // The envelope decays quadratically. At age 0.5 it is 0.25.
        float envelope = reaction.is("Off") || age >= 1 ? 0.0f : (1 - age) * (1 - age);

        int tint = color.get();
        if (reaction.is("Flash") && envelope > 0) {
            tint = mix(tint, flashColor.get(), envelope);
        }
        // Pulse: swell quickly to at most 60% over size, then shrink back as the envelope fades.
        float pulse = reaction.is("Pulse") && envelope > 0
                ? 1.0f + 0.6f * (float) Math.sin(Math.min(1.0f, age * 6.0f) * Math.PI / 2.0) * envelope
                : 1.0f;
        float angle = spinAngle(now, dt);

        if (shape()) {
            drawShape(graphics, x + width / 2.0f, y + height / 2.0f, tint, pulse, angle, dt);
            return;
        }

        boolean custom = style.is("Custom image") && picture.ready();
        int drawW = custom ? size.getInt() : width;
        // Height keeps the image's aspect ratio. Example: size 15 with a 64×32 image gives 15 × 32
        // / 64 = 7.5, which rounds to 8. The inner max avoids dividing by zero.
        int drawH = custom ? Math.max(1, Math.round((float) (drawW * picture.height()) / Math.max(1, picture.width()))) : height;

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x + width / 2.0f, y + height / 2.0f);
        if (angle != 0) {
            pose.rotate((float) Math.toRadians(angle));
        }
        pose.scale(pulse, pulse);
        // Shifting back by half the size makes the sprite rotate and scale about its centre.
        pose.translate(-width / 2.0f, -height / 2.0f);

        if (custom) {
            int texW = picture.width();
            int texH = picture.height();
            graphics.blit(RenderPipelines.GUI_TEXTURED, picture.id(),
                    (width - drawW) / 2, (height - drawH) / 2, 0.0f, 0.0f, drawW, drawH, texW, texH, texW, texH, tint);
        } else if (tint == WHITE) {
            graphics.blitSprite(pipeline, original, 0, 0, width, height);
        } else {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, original, 0, 0, width, height, tint);
        }
        pose.popMatrix();
    }

    private void drawShape(GuiGraphicsExtractor graphics, float cx, float cy, int tint, float pulse, float angle, double dt) {
        Minecraft mc = Minecraft.getInstance();
        float gs = mc.getWindow().getGuiScale();
        // A full charge is 1. With no player it counts as 1, which hides the ring and keeps the
        // attack-charge spread at 0.
        float charge = (mc.player == null) ? 1.0f : mc.player.getAttackStrengthScale(0);
        double spreadTarget = 0.0;
        if (mc.player != null) {
            if (dynamic.is("Movement")) {
                double speed = mc.player.getDeltaMovement().horizontalDistance() * 20.0;
                // Delta movement is per tick, so multiplying by 20 gives blocks per second. At 5.6
                // b/s on the ground the target is 0.8. In the air it becomes 1.3, which is clamped
                // to 1 below.
                spreadTarget = Math.min(1.0, speed / 5.6) * 0.8 + (mc.player.onGround() ? 0.0 : 0.5);
            } else if (dynamic.is("Attack charge")) {
                spreadTarget = 1.0f - charge;
            }
        }
        spreadTarget = Math.min(1.0, spreadTarget);
        // Quick to open, slow to close, so the gap snaps when you start moving and glides neatly back.
        open += (spreadTarget - open) * (1.0 - Math.exp(-dt * (spreadTarget > open ? 18 : 9)));

        // All sizes below are in screen pixels.
        int thick = Math.max(1, (int) Math.round(thickness.get() * gs));
        int outlineDevice = outline.get() ? Math.max(1, (int) Math.round(outlineWidth.get() * gs)) : 0;
        double gp = (gap.get() + (dynamic.is("Off") ? 0 : open * spread.get())) * gs;
        double len = length.get() * gs;
        double dot = Math.max(1.0, dotSize.get() * gs);
        // The charge ring sits clear of everything else and only draws while your weapon is recharging.
        boolean ring = chargeRing.get() && charge < 1.0f;
        // The ring sits 3 GUI pixels beyond the end of the arms, including any dynamic spread.
        double ringRadius = gp + len + 3.0 * gs;
        // Half the texture size: out to the arms or the ring, plus the dot, the outline and a small
        // pad for the antialiasing.
        double reach = ring ? ringRadius + thick : 0;
        double reachDevice = style.is("Chevron") ? Math.max(gp + len, gp * 1.4 + len * 0.8) : gp + len;
        // Example: gap 2, length 4, dot 1, outline 0.5 at GUI scale 2 gives 4 + 8 + 2 + 1 + 3 =
        // 18, so needed is 38.
        int half = (int) Math.ceil(Math.max(reachDevice, reach) + dot + outlineDevice + 3);
        int needed = half * 2 + 2;

        // Everything that changes the painted pixels goes into the key, so the texture is only
        // repainted when the look changes.
        String key = style.get() + "|" + tint + "|" + thick + "|" + outlineDevice + "|"
                + Math.round(gp * 4) + "|" + Math.round(len * 4) + "|" + Math.round(dot * 4) + "|"
                + (ring ? Math.round(charge * 90) : -1) + "|" + needed;
        // Call this before comparing keys. A reallocation clears painted, so a new texture is
        // always repainted even when the key has not changed.
        ensure(needed);
        if (!key.equals(painted)) {
            painted = key;
            // With an odd thickness the centre moves half a pixel, so an odd-width line still
            // covers whole pixels instead of blurring across two.
            paint(half + (thick % 2 == 1 ? 0.5 : 0.0), tint, thick, outlineDevice, gp, len,
                    dot, ring ? charge : -1f, ringRadius);
        }

        // Snap the centre to a whole screen pixel so the texture lands on the pixel grid.
        double centreX = Math.floor(cx * gs);
        double centreY = Math.floor(cy * gs);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate((float) (centreX / gs), (float) (centreY / gs));
        if (angle != 0) {
            pose.rotate((float) Math.toRadians(angle));
        }
        // Dividing by the GUI scale maps one texture pixel to one screen pixel. Pulse then
        // enlarges it uniformly.
        pose.scale(pulse / gs, pulse / gs);
        // The texture's centre sits at pixel half, and it is drawn from -half, so that centre
        // lands on the pose origin. Any extra room from a texture larger than needed stays empty
        // to the right and below.
        graphics.blit(shapeId, -half, -half, -half + texSize, -half + texSize, 0, 1, 0, 1);
        pose.popMatrix();
    }

    /** Reallocates the texture when the on screen size outgrows it, and remakes the canvas to match. */
    private void ensure(int needed) {
        if (texture != null && needed <= texSize) {
            return;
        }
        // The texture never shrinks and is at least 32 pixels, so small size changes reuse it.
        texSize = Math.max(needed, 32);
        canvas = new BufferedImage(texSize, texSize, BufferedImage.TYPE_INT_ARGB);
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        if (texture != null) {
            // The old texture is released before a new one is registered under the same id.
            manager.release(shapeId);
        }
        texture = new DynamicTexture(() -> "Temple crosshair", texSize, texSize, true);
        manager.register(shapeId, texture);
        painted = "";
    }

    /** Draws the selected style into the texture, then uploads it. Called only when the look changes. */
    private void paint(double centre, int tint, int thick, int outlineDevice, double gap,
                       double len, double dot, float charge, double ringRadius) {
        Graphics2D g = canvas.createGraphics();
        // Clear wipes the previous look to full transparency. SrcOver restores normal blending for
        // the shapes.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, texSize, texSize);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        Color fill = new Color(tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, tint >>> 24 & 0xFF);
        // The outline's opacity follows the fill at 85%, so a translucent crosshair gets an
        // equally faint outline.
        Color edge = new Color(0, 0, 0, Math.min(255, (int) ((tint >>> 24 & 0xFF) * 0.85)));

        // Pass 0 draws the dark outline (only when it is on), pass 1 the fill on top.
        for (int pass = outlineDevice > 0 ? 0 : 1; pass < 2; pass++) {
            // The outline pass grows every shape by the outline width on all sides. The fill pass
            // then covers all but that rim.
            double grow = pass == 0 ? outlineDevice : 0;
            g.setColor(pass == 0 ? edge : fill);
            String s = style.get();
            if (s.startsWith("Cross") || s.equals("T")) {
                double half = thick / 2.0;
                // Right, left and bottom arms; T leaves out the top one.
                g.fill(new Rectangle2D.Double(centre + gap - grow, centre - half - grow, len + grow * 2, thick + grow * 2));
                g.fill(new Rectangle2D.Double(centre - gap - len - grow, centre - half - grow, len + grow * 2, thick + grow * 2));
                g.fill(new Rectangle2D.Double(centre - half - grow, centre + gap - grow, thick + grow * 2, len + grow * 2));
                if (!s.equals("T")) {
                    g.fill(new Rectangle2D.Double(centre - half - grow, centre - gap - len - grow, thick + grow * 2, len + grow * 2));
                }
            } else if (s.startsWith("Circle")) {
                // The circle runs through the middle of where the arms would be, and is never
                // smaller than the line thickness.
                double r = Math.max(thick, gap + len / 2.0);
                g.setStroke(new BasicStroke((float) (thick + grow * 2)));
                g.draw(new Ellipse2D.Double(centre - r, centre - r, r * 2, r * 2));
            } else if (s.equals("Chevron")) {
                double reach = len + gap * 0.5;
                Path2D path = new Path2D.Double();
                path.moveTo(centre - reach, centre + gap + reach * 0.8);
                path.lineTo(centre, centre + gap);
                path.lineTo(centre + reach, centre + gap + reach * 0.8);
                g.setStroke(new BasicStroke((float) (thick + grow * 2), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
            if (s.equals("Dot") || s.endsWith("+ dot")) {
                double d = dot / 2.0 + grow;
                g.fill(new Ellipse2D.Double(centre - d, centre - d, d * 2, d * 2));
            }
            if (charge >= 0) {
                // In the outline pass the ring stroke is wider by the outline on both sides.
                g.setStroke(new BasicStroke((float) (Math.max(1, thick * 0.75) + grow * 2), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                if (pass == 1) {
                    // A faint track under the arc, so you can read how much charge there is before it fills up.
                    g.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), fill.getAlpha() / 4));
                    g.draw(new Ellipse2D.Double(centre - ringRadius, centre - ringRadius, ringRadius * 2, ringRadius * 2));
                    g.setColor(fill);
                }
                // The recharged portion, from the top and clockwise, like a cooldown wedge.
                g.draw(new Arc2D.Double(centre - ringRadius, centre - ringRadius, ringRadius * 2, ringRadius * 2, 90, -360f * charge, Arc2D.OPEN));
            }
        }
        g.dispose();

        NativeImage pixels = texture.getPixels();
        int[] row = new int[texSize];
        for (int rowY = 0; rowY < texSize; rowY++) {
            canvas.getRGB(0, rowY, texSize, 1, row, 0, texSize);
            for (int px = 0; px < texSize; px++) {
                pixels.setPixel(px, rowY, row[px]);
            }
        }
        texture.upload();
    }

    private float spinAngle(long now, double dt) {
        lastFrame = now;
        if (spin.is("Always")) {
            // Ease the speed so changing the number mid spin does not snap.
            turnRate += (spinSpeed.get() - turnRate) * (1.0 - Math.exp(-dt * 6.0));
            // The remainder keeps the angle within ±360. The target follows it, so switching to On
            // hit starts from the current angle.
            angle = (angle + turnRate * dt) % 360.0;
            turnTarget = angle;
        } else if (spin.is("On hit")) {
            turnRate = 0;
            angle += (turnTarget - angle) * (1.0 - Math.exp(-dt * 14.0));
            if (Math.abs(turnTarget - angle) < 0.05) {
                // Angle and target are reduced together so they stay equal and the target does not
                // grow without bound.
                angle = turnTarget %= 360.0;
            }
        } else {
            // Ease back to the nearest quarter turn, then reset to upright.
            turnRate = 0;
            // The IEEE remainder is the signed distance to the nearest multiple of 90, between -45
            // and 45. For example, 100 gives 10, so it eases down to 90.
            double to = Math.IEEEremainder(angle, 90.0);
            angle -= to * (1.0 - Math.exp(-dt * 10.0));
            if (Math.abs(to) < 0.05) {
                // Once within 0.05 degrees of a quarter turn, the angle is set to 0.
                angle = 0;
            }
            turnTarget = angle;
        }
        // Near-zero angles return exactly 0, so callers skip the rotation.
        return (float) (Math.abs(angle) < 0.001 ? 0.0 : angle);
    }

    /** Blend two ARGB colours channel by channel. */
    private static int mix(int from, int to, float t) {
        // t is clamped to 0..1, so the result is always a colour between the two.
        float w = Math.max(0f, Math.min(1f, t));
        int out = 0;
        // Each step handles one byte. The unsigned shift keeps alpha from sign-extending.
        for (int ch = 0; ch < 32; ch += 8) {
            int a = from >>> ch & 0xFF;
            out |= Math.round(a + ((to >>> ch & 0xFF) - a) * w) << ch;
        }
        return out;
    }
}
