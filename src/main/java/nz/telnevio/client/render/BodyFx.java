package nz.telnevio.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Whole-body effects drawn as box figures: translucent ghosts that rise and drift away, fading
 * afterimages of a pose, a glowing statue, and swarms of small cubes that either break a body
 * apart or gather into it.
 */
public final class BodyFx {

    /** Cap on the number of pieces in flight across all swarms. */
    private static final int MAX_PIECES = 2400;

    /**
     * Humanoid parts as centre and half-extents in model pixels (32 to the body's height): head,
     * torso, two arms, two legs.
     */
    private static final double[][] HUMANOID = {{0, 28.0, 0, 4, 4, 4}, {0, 18.0, 0, 4, 6, 2}, {-6, 18.0, 0, 2, 6, 2}, {6, 18.0, 0, 2, 6, 2}, {-2, 6.0, 0, 2, 6, 2}, {2, 6.0, 0, 2, 6, 2}};

    /**
     * A figure at one instant — where it stands, where it faces, how large it is, whether it has a
     * humanoid shape, and how far its limbs are swung.
     */
    public record Body(Vec3 feet, double yaw, double height, double width, boolean humanoid, double swing) {

        public static Body of(LivingEntity entity, float partial) {
            double h = entity.getBbHeight();
            double w = entity.getBbWidth();
            // A standing(...) body, at 1.8 by 0.6, passes this test.
            boolean humanoid = h >= 1.3 && h <= 2.3 && w <= 0.8;
            double position = entity.walkAnimation.position(partial);
            double speed = Math.min(1.0F, entity.walkAnimation.speed(partial));
            // speed is capped at 1, so swing stays within ±1.1 radians.
            double swing = Math.cos(position * 0.6662) * 1.1 * speed;
            return new Body(entity.getPosition(partial), entity.yBodyRot, h, w, humanoid, swing);
        }

        public static Body standing(Vec3 feet, double yaw) {
            return new Body(feet, yaw, 1.8, 0.6, true, 0.0);
        }
    }

    /** How a body comes apart. */
    public enum Breakup { CRUMBLE, DISSOLVE }

    private record Ghost(Body body, Paint look, double life, double rise, boolean echoes,
                         double seed, double driftX, double driftZ, long born) {
    }

    private record Afterimage(Body body, Paint look, double life, double seed, long born) {
    }

    /**
     * One piece of the body in flight: a small solid cube, spun, falling until it meets the ground.
     */
    private static final class Piece {
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        /** Where the piece belonged in the figure, for the choreographies that reverse the break-up. */
        final double hx;
        final double hy;
        final double hz;
        /** Seconds after the swarm starts before this piece is let go. */
        final double release;
        final double size;
        final int color;
        final float spinX;
        final float spinY;
        final Quaternionf rot = new Quaternionf();
        boolean freed;
        /**
         * Negative means not yet landed; set to the swarm age on landing.
         */
        double landedAt = -1.0;

        /**
         * The h fields keep the spawn point while x, y and z move.
         */
        Piece(double x, double y, double z, double release, double size, int color, float spinX, float spinY) {
            this.hx = x;
            this.x = x;
            this.hy = y;
            this.y = y;
            this.hz = z;
            this.z = z;
            this.release = release;
            this.size = size;
            this.color = color;
            this.spinX = spinX;
            this.spinY = spinY;
        }
    }

    private record Swarm(Body body, Paint look, List<Piece> pieces, Breakup breakup, boolean assembling,
                         double time, long born) {
    }

    private final List<Ghost> ghosts = new ArrayList<>();
    private final List<Afterimage> afterimages = new ArrayList<>();

    public boolean glowingAfterimages;

    private final List<Swarm> swarms = new ArrayList<>();
    private int pieceTotal;
    private long lastNanos = System.nanoTime();

    public boolean isEmpty() {
        return ghosts.isEmpty() && afterimages.isEmpty() && swarms.isEmpty();
    }

    /** Drop every effect. */
    public void clear() {
        ghosts.clear();
        afterimages.clear();
        swarms.clear();
        // Reset with the swarms so the cap stays in step with the live pieces.
        pieceTotal = 0;
    }

    // ----------------------------------------------------------------------------------------
    // Translucent figures
    // ----------------------------------------------------------------------------------------

    /**
     * A translucent ghost of the body that rises, sways and drifts off in a random direction while
     * it fades, trailing a tapering tail and a few wisps.
     *
     * @param life   seconds the figure lasts
     * @param rise   scale of the vertical travel over its life (negative sinks)
     * @param echoes draw fainter copies lagging behind it
     */
    public void ghost(Body body, Paint paint, double life, double rise, boolean echoes) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        double heading = r.nextDouble(Math.PI * 2.0);
        // Unit heading for the late drift; seed is in [0, 100).
        ghosts.add(new Ghost(body, paint, life, rise, echoes, r.nextDouble(100.0), Math.cos(heading), Math.sin(heading), System.nanoTime()));
    }

    // ----------------------------------------------------------------------------------------
    // Break-up choreographies
    // ----------------------------------------------------------------------------------------

    /** Shatter the body into short-lived tumbling fragments. */
    public void breakUp(Body body, Paint paint, int pieces, double spread, String spawn, Breakup kind) {
        breakUp(body, paint, pieces, spread, spawn, kind, null);
    }

    /**
     * Shatter the body into short-lived tumbling fragments. With a {@code palette}, each fragment
     * takes a random palette colour, lightly tinted toward the paint.
     */
    public void breakUp(Body body, Paint paint, int pieces, double spread, String spawn,
                        Breakup kind, int[] palette) {
        List<Piece> ps = sample(body, paint, pieces, spread, spawn, palette);
        if (!ps.isEmpty()) {
            swarms.add(new Swarm(body, paint, ps, kind, false, spread, System.nanoTime()));
        }
    }

    /**
     * The gathering half of a summon: pieces scattered around the body draw themselves into it
     * over {@code over} seconds, then fade.
     */
    public void assemble(Body body, Paint paint, int pieces, double over) {
        // "Feet" ordering with spread over × 0.6 staggers the pieces from the feet up.
        List<Piece> ps = sample(body, paint, pieces, over * 0.6, "Feet", null);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (Piece p : ps) {
            double a = r.nextDouble(Math.PI * 2.0);
            // For a 1.8-tall body the scatter radius is 0.8 to 2.2 blocks.
            double reach = r.nextDouble(0.8, 2.2) * body.height() / 1.8;
            p.x = p.hx + Math.cos(a) * reach;
            p.y = p.hy + r.nextDouble(-0.4, 1.4);
            p.z = p.hz + Math.sin(a) * reach;
        }
        if (!ps.isEmpty()) {
            swarms.add(new Swarm(body, paint, ps, Breakup.DISSOLVE, true, over, System.nanoTime()));
        }
    }

    /**
     * Record a frozen copy of the pose that fades over {@code life} seconds. Refused once 64 are
     * already live.
     */
    public void afterimage(Body body, Paint paint, double life) {
        // Extra requests past 64 are dropped silently.
        if (afterimages.size() < 64) {
            afterimages.add(new Afterimage(body, paint, life,
                    ThreadLocalRandom.current().nextDouble(100.0), System.nanoTime()));
        }
    }

    private List<Piece> sample(Body body, Paint paint, int pieces, double spread, String spawn, int[] palette) {
        // Clamped to the space left under MAX_PIECES. When the cap is reached, or pieces is zero
        // or negative, the list comes back empty and no swarm is added.
        int count = Math.min(pieces, MAX_PIECES - pieceTotal);
        List<Piece> out = new ArrayList<>(Math.max(0, count));
        if (count <= 0) {
            return out;
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Quaternionf facing = new Quaternionf().rotationY((float) -Math.toRadians(body.yaw()));
        // Blocks per model pixel; 1.8 / 32 = 0.05625.
        double s = body.height() / 32.0;
        Vector3f local = new Vector3f();
        for (int i = 0; i < count; i++) {
            double lx;
            double ly;
            double lz;
            if (body.humanoid()) {
                double[] p = pickPart(r);
                double[] d = {r.nextDouble(-1, 1), r.nextDouble(-1, 1), r.nextDouble(-1, 1)};
                int axis = r.nextInt(3);
                // One axis is forced to ±0.85, where 0 counts as positive, so the point lies near
                // a face of the part box.
                d[axis] = d[axis] < 0 ? -0.85 : 0.85; // push toward a face, not deep inside the part
                // For the head with d = (0.85, 0, 0) at height 1.8: lx = 3.4 × 0.05625 ≈ 0.191, ly
                // = 28 × 0.05625 = 1.575.
                lx = (p[0] + d[0] * p[3]) * s;
                ly = (p[1] + d[1] * p[4]) * s;
                lz = (p[2] + d[2] * p[5]) * s;
            } else {
                // any other shape: a box of its width and height
                lx = r.nextDouble(-0.5, 0.5) * body.width();
                ly = r.nextDouble(0.0, 1.0) * body.height();
                lz = r.nextDouble(-0.5, 0.5) * body.width();
            }
            local.set((float) lx, (float) ly, (float) lz);
            facing.transform(local);

            // how far up the body this piece came from, 0 = feet, 1 = head
            double abovePart = Math.max(0.0, Math.min(1.0, ly / body.height()));
            // spawn must not be null, since a switch on a null String throws. Any string other
            // than the two cases uses the head-down order.
            double t = switch (spawn) {
                case "Feet" -> abovePart;
                case "Everywhere" -> r.nextDouble();
                default -> 1.0 - abovePart; // from the head down
            };
            // With spread 1.0, a head piece under "Feet" releases between 1.12 and 1.34 s.
            double delay = 0.12 + t * spread + r.nextDouble(0.0, spread * 0.22);

            // Palette colours keep most of their hue; every piece is then darkened by a random amount.
            int c;
            if (palette == null) {
                c = paint.color(abovePart * 0.6);
            } else {
                c = Fx.lerp(palette[r.nextInt(palette.length)], paint.color(abovePart * 0.6), 0.15);
            }
            // Halves each channel; the 0x7F7F7F mask drops bits shifted in from the channel above.
            // 0xFF8040 becomes 0x7F4020, opaque, and the piece moves up to 35% toward it.
            c = Fx.lerp(c, 0xFF000000 | ((c & 0xFFFFFF) >> 1) & 0x7F7F7F, r.nextDouble(0.0, 0.35));
            out.add(new Piece(body.feet().x + local.x, body.feet().y + local.y, body.feet().z + local.z,
                    delay, s * r.nextDouble(1.1, 1.9), c,
                    (float) r.nextDouble(-9, 9), (float) r.nextDouble(-9, 9)));
        }
        pieceTotal += out.size();
        return out;
    }

    /**
     * Weighted by part volume: head 64, torso 48, each limb 24, total 208, so the head gets about
     * 31%.
     */
    private static double[] pickPart(ThreadLocalRandom r) {
        double total = 0;
        for (double[] p : HUMANOID) {
            total += p[3] * p[4] * p[5];
        }
        double v = r.nextDouble(total);
        for (double[] p : HUMANOID) {
            v -= p[3] * p[4] * p[5];
            if (v <= 0) {
                return p;
            }
        }
        // Reached only if rounding leaves v just above zero after the last part.
        return HUMANOID[1];
    }

    // ----------------------------------------------------------------------------------------
    // Drawing
    // ----------------------------------------------------------------------------------------

    /**
     * Advance and draw every live effect for this frame. Everything is dropped when there is no
     * level.
     */
    public void emit(Fx fx) {
        long now = System.nanoTime();
        // Capped at 0.1 s so a stall cannot move a piece far enough in one step to pass through
        // the block probe. lastNanos advances even when the level is gone.
        double dt = Math.min((now - lastNanos) / 1e9, 0.1);
        lastNanos = now;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        Meshes m = fx.mesh();
        // Ghosts outlive their life by 0.6 s so echoes, lagging up to 0.33 s, can finish; each
        // figure stops drawing by itself once its own age reaches life.
        ghosts.removeIf(g -> (now - g.born()) / 1e9 > g.life() + 0.6);
        for (Ghost g : ghosts) {
            ghost(fx, m, g, (now - g.born()) / 1e9);
        }
        afterimages.removeIf(a -> (now - a.born()) / 1e9 > a.life());
        for (Afterimage a : afterimages) {
            if (glowingAfterimages) {
                afterglow(fx, a, (now - a.born()) / 1e9);
            } else {
                afterimage(m, a, (now - a.born()) / 1e9);
            }
        }
        swarms(fx, m, mc, now, dt);
    }

    private static double smooth(double x) {
        double c = Math.max(0.0, Math.min(1.0, x));
        // Smoothstep on a clamped input: 0 → 0, 0.5 → 0.5, 1 → 1.
        return c * c * (3 - 2 * c);
    }

    private static int pale(Paint p, double t, double toWhite) {
        return Fx.lerp(p.color(t), 0xFFFFFFFF, toWhite);
    }

    /**
     * Where the ghost's body centre is at a given age: it lifts a little at first, then rises
     * faster, swaying and drifting sideways more as it ages, with a slight bob.
     */
    private static Vector3d ghostRoot(Ghost g, double age) {
        Body body = g.body();
        double outT = Math.max(0.0, Math.min(1.0, age / g.life()));
        double seed = g.seed();
        // Reaches 0.25 + 3.2 = 3.45 at the end of life, scaled by rise and by height / 1.8.
        double toward = 0.25 * smooth(age / 0.6) + (0.65 * outT * outT + 0.35 * outT) * 3.2;
        double lift = toward * g.rise() * (body.height() / 1.8);
        double sway = 0.22 + outT * 0.35;
        double driftX = Math.sin(age * 1.25 + seed) * sway * outT
                + g.driftX() * outT * outT * 1.6 + Math.sin(age * 2.9 + seed * 3) * 0.04;
        double driftZ = Math.cos(age * 1.05 + seed * 1.7) * sway * outT
                + g.driftZ() * outT * outT * 1.6 + Math.cos(age * 3.3 + seed * 2) * 0.04;
        double turn = Math.sin(age * 2.4 + seed) * 0.07 * smooth(age / 0.5);
        // 0.5625 is 18/32, the torso centre in model pixels.
        return new Vector3d(body.feet().x + driftX, body.feet().y + body.height() * 0.5625
                + lift + turn, body.feet().z + driftZ);
    }

    private void ghost(Fx fx, Meshes m, Ghost g, double age) {
        if (g.echoes()) {
            // Oldest echo first: lag 0.33 s at alpha 0.22/3, down to lag 0.11 s at 0.22.
            for (int i = 3; i >= 1; i--) {
                double e = age - i * 0.11;
                if (e > 0) {
                    drawGhost(fx, m, g, e, 0.22 / i, true);
                }
            }
        }
        drawGhost(fx, m, g, age, 1.0, false);
    }

    /**
     * One ghost figure at the given age, its opacity scaled by {@code scale}. The main figure also
     * draws its tail, glow and wisps; an echo draws only the body.
     */
    private void drawGhost(Fx fx, Meshes m, Ghost g, double age, double scale, boolean echo) {
        Body body = g.body();
        Paint paint = g.look();
        double life = g.life();
        double progress = age / life;
        if (progress >= 1.0) {
            return;
        }
        double seed = g.seed();
        // Fades in over 0.3 s, holds until half of life, and reaches zero at life.
        double integrity = smooth(age / 0.30) * (progress < 0.5 ? 1.0 : 1.0 - smooth((progress - 0.5) / 0.5));
        double opacity = integrity * scale;
        if (opacity <= 0.01) {
            return;
        }
        Vector3d at = ghostRoot(g, age);
        double s = body.height() / 32.0;
        double gust = Math.sin(age * 0.8 + seed) * 14;
        // seed is in [0, 100), so about half the ghosts turn each way, up to 40 degrees over life.
        double side = Math.toRadians(body.yaw() + gust + progress * 40 * (seed > 50 ? 1 : -1));
        double lean = Math.toRadians(Math.sin(age * 1.6 + seed) * 6 - 10 * smooth(age / 1.2));
        double roll = Math.toRadians(Math.sin(age * 1.3 + seed * 2) * 8);
        Quaternionf ori = new Quaternionf().rotationY((float) -side).rotateX((float) lean).rotateZ((float) roll);

        // a slight breathing wobble, and a vertical stretch as it ages
        double flutter = 1.0 + Math.sin(age * 3.1 + seed) * 0.035;
        double stretch = 1.0 + progress * 0.30;
        if (echo) {
            m.material(Meshes.Material.MATTE);
            m.emission(0.90f);
        } else {
            m.material(Meshes.Material.GLASS);
            m.emission(0.45f);
        }
        int pallid = pale(paint, 0.20, 0.60);
        int hollow = pale(paint, 0.60, 0.35);
        int alpha = (int) Math.round(opacity * 0.62 * paint.alpha() * 255);
        if (!body.humanoid()) {
            m.ellipsoid(at.x, at.y, at.z, body.width() * 0.5 * flutter, body.height() * 0.45 * stretch,
                    body.width() * 0.5 * flutter, ori, Fx.withAlpha(pallid, alpha), 10);
        } else {
            double fall = smooth(age / 1.0);
            Quaternionf bow = new Quaternionf().rotationX((float) Math.toRadians(-14 * fall));
            // part() hinges at the offset and shifts the box by -pivot along its own Y. The neck
            // sits at pixel 24, so pivot -4 centres the head at 28, and torso pivot 6 centres it
            // at 18, matching HUMANOID.
            part(m, at, ori, s, 0, 6, 0, bow, 4 * flutter, 4 * flutter, 4 * flutter, -4, Fx.withAlpha(pallid, alpha));
            part(m, at, ori, s, 0, 6, 0, new Quaternionf(), 4 * flutter, 6 * stretch, 2 * flutter, 6 * stretch, Fx.withAlpha(Fx.lerp(pallid, hollow, 0.4), alpha));
            for (int sd = -1; sd <= 1; sd += 2) {
                double lift = Math.toRadians(18 + 62 * smooth(age / (life * 0.5))
                        + Math.sin(age * 2.1 + seed + sd) * 14);
                double turn = Math.toRadians(Math.sin(age * 1.7 + seed * 0.5 + sd * 1.3) * 22 - 12);
                Quaternionf arm = new Quaternionf().rotationZ((float) (lift * -sd)).rotateX((float) turn);
                // Arms hinge at pixel 22 and hang 6 pixels below it.
                part(m, at, ori, s, 6 * -sd, 4, 0, arm, 2 * flutter, 6 * stretch, 2 * flutter, 6 * stretch, Fx.withAlpha(Fx.lerp(pallid, hollow, 0.5), (int) (alpha * 0.9)));
            }
            // the legs thin out and fade early in the ghost's life
            double faint = Math.max(0, 1.0 - progress * 1.6);
            for (int sd = -1; sd <= 1; sd += 2) {
                double kick = Math.toRadians(22 + Math.sin(age * 2.3 + seed + sd * 0.7) * 12 + progress * 25);
                Quaternionf leg = new Quaternionf().rotationX((float) kick).rotateZ((float) Math.toRadians(sd * -4));
                // Full width until faint drops; at progress 0.625 faint is 0 and the legs are 0.55
                // wide.
                double width = 0.55 + 0.45 * faint;
                // Legs hinge at pixel 12, putting their centres at 6 as in HUMANOID.
                part(m, at, ori, s, 2 * -sd, -6, 0, leg, 2 * width, 6 * stretch, 2 * width, 6 * stretch,
                        Fx.withAlpha(hollow, (int) (alpha * (0.35 + 0.65 * faint))));
            }
        }
        if (echo) {
            return; // echoes draw no tail, glow or wisps
        }

        // The tail: a tube along the ghost's recent path, 14 samples lagging behind the body,
        // narrowing and fading toward the oldest end.
        int trailSegments = 14;
        double[] trail = new double[trailSegments * 3];
        double[] trailRadii = new double[trailSegments];
        int[] trailColors = new int[trailSegments];
        for (int i = 0; i < trailSegments; i++) {
            // Index 0 is the oldest sample, lagging 0.91 s; the last has no lag. fraction 0 there
            // gives zero radius and alpha.
            double lag = 0.07 * (trailSegments - 1 - i);
            // Early in life the lagged samples collapse onto the spawn point.
            Vector3d lagged = ghostRoot(g, Math.max(0, age - lag));
            double fraction = (double) i / (trailSegments - 1);
            trail[i * 3] = lagged.x;
            trail[i * 3 + 1] = lagged.y - body.height() * 0.32 - lag * 0.6;
            trail[i * 3 + 2] = lagged.z;
            trailRadii[i] = body.width() * 0.32 * fraction * fraction;
            trailColors[i] = Fx.withAlpha(hollow, (int) (alpha * 0.55 * fraction));
        }
        m.material(Meshes.Material.MATTE);
        m.emission(0.80f);
        m.tube(trail, trailSegments, trailRadii, trailColors, 7);

        fx.additive(true);
        fx.glow(at.x, at.y, at.z, 1.1 * body.height() / 1.8, Fx.withAlpha(pallid, (int) (opacity * 70 * Math.max(0.4f, paint.bloom()))));
        // Wisps shed three times a second from the path, each growing, rising and fading over
        // 1.2 seconds; up to three are live at once.
        for (int i = 0; i < 3; i++) {
            // Wisps are born on multiples of 1/3 s. At age 1.0 the three are born at 1.0, 0.667
            // and 0.333 s, aged 0, 0.333 and 0.667.
            double tick = Math.floor(age * 3.0) - i;
            if (tick < 0) {
                continue;
            }
            double bornAt = tick / 3.0;
            double elapsed = age - bornAt;
            if (elapsed > 1.2) {
                continue;
            }
            Vector3d puffAt = ghostRoot(g, bornAt);
            double around = seed * 7 + tick * 2.39;
            double size = 0.18 + elapsed * 0.20;
            fx.wisp(puffAt.x + Math.cos(around) * body.width() * 0.6,
                    puffAt.y + Math.sin(around * 1.7) * body.height() * 0.3 + elapsed * 0.35,
                    puffAt.z + Math.sin(around) * body.width() * 0.6, size,
                    Fx.withAlpha(pallid, (int) (90 * opacity * (1 - elapsed / 1.2))), around);
        }
        fx.additive(false);
    }

    /**
     * An afterimage drawn as glowing beams along the torso, arms and legs with a glow at the head,
     * rather than as solid parts.
     */
    private void afterglow(Fx fx, Afterimage a, double age) {
        Body body = a.body();
        double trailT = age / a.life();
        double strength = (1 - smooth(trailT)) * smooth(age / 0.08);
        if (strength <= 0.02) {
            return;
        }
        double s = body.height() / 32.0;
        Quaternionf ori = new Quaternionf().rotationY((float) -Math.toRadians(body.yaw()));
        double rise = trailT * 0.25;
        int band = Fx.withAlpha(a.look().color(0.2), (float) (strength * 235));
        fx.bloom(true);
        if (!body.humanoid()) {
            fx.glow(body.feet().x, body.feet().y + body.height() * 0.5 + rise,
                    body.feet().z, body.height() * 0.45, band);
            fx.bloom(false);
            return;
        }
        double[][] seam = {
                {0, 12, 0, 24, 4.2},                           // torso
                {-6, 23, -6 + body.swing() * 2, 13, 2.4}, {6, 23, 6 - body.swing() * 2, 13, 2.4}, // arms
                {-2, 12, -2 - body.swing() * 2, 1, 2.6},       // legs
                {2, 12, 2 + body.swing() * 2, 1, 2.6}};
        for (double[] sg : seam) {
            Vector3f a0 = ori.transform(new Vector3f((float) (sg[0] * s), (float) (sg[1] * s), 0));
            Vector3f a1 = ori.transform(new Vector3f((float) (sg[2] * s), (float) (sg[3] * s), 0));
            fx.softBeam(body.feet().x + a0.x, body.feet().y + a0.y + rise, body.feet().z + a0.z,
                    body.feet().x + a1.x, body.feet().y + a1.y + rise, body.feet().z + a1.z,
                    sg[4] * s * 1.6, band, band);
        }
        // the head
        fx.glow(body.feet().x, body.feet().y + 28 * s + rise, body.feet().z, 5.0 * s, band);
        fx.bloom(false);
    }

    private void afterimage(Meshes m, Afterimage a, double age) {
        Body body = a.body();
        Paint paint = a.look();
        double backT = age / a.life();
        // At half of life, strength is 0.5^2.2 ≈ 0.22.
        double strength = Math.pow(1 - backT, 2.2) * smooth(age / 0.08);
        if (strength <= 0.01) {
            return;
        }
        Vector3d at = new Vector3d(body.feet().x, body.feet().y + body.height() * 0.5625 + backT * 0.25,
                body.feet().z);
        double s = body.height() / 32.0;
        Quaternionf ori = new Quaternionf().rotationY((float) -Math.toRadians(body.yaw()));
        int alpha = (int) Math.round(strength * 0.36 * paint.alpha() * 255);
        paint.apply(m, 0.35f);
        // seed moves the colour sample by up to 0.1, so overlapping afterimages differ slightly.
        int pallid = pale(paint, 0.10 + a.seed() * 0.001, 0.25);
        int dark = pale(paint, 0.50, 0.10);
        double grow = 1.0 + backT * 0.18;
        if (!body.humanoid()) {
            m.ellipsoid(at.x, at.y, at.z, body.width() * 0.5 * grow, body.height() * 0.45,
                    body.width() * 0.5 * grow, ori, Fx.withAlpha(pallid, alpha), 8);
            return;
        }
        part(m, at, ori, s, 0, 6, 0, new Quaternionf(), 4 * grow, 4 * grow, 4 * grow, -4, Fx.withAlpha(pallid, alpha));
        part(m, at, ori, s, 0, 6, 0, new Quaternionf(), 4 * grow, 6, 2 * grow, 6, Fx.withAlpha(Fx.lerp(pallid, dark, 0.4), alpha));
        for (int sd = -1; sd <= 1; sd += 2) {
            // Each arm swings opposite to the leg on the same side.
            part(m, at, ori, s, 6 * -sd, 4, 0, new Quaternionf().rotationX((float) (body.swing() * sd)), 2 * grow, 6, 2 * grow, 6, Fx.withAlpha(Fx.lerp(pallid, dark, 0.5), alpha));
            // Legs are fully faded once backT passes about 0.556.
            double faint = Math.max(0, 1 - backT * 1.8);
            part(m, at, ori, s, 2 * -sd, -6, 0, new Quaternionf().rotationX((float) (-body.swing() * sd)), 2 * grow, 6, 2 * grow, 6, Fx.withAlpha(dark, (int) (alpha * faint)));
        }
    }

    /**
     * A still figure built from the same humanoid part layout, breathing and hovering slightly,
     * with a glowing ring at its feet.
     */
    public static void statue(Fx fx, Body body, Paint paint, double strength, double time) {
        if (strength <= 0.01) {
            return;
        }
        Meshes m = fx.mesh();
        double breath = 1.0 + Math.sin(time * 1.8) * 0.02;
        double tremor = 0.04 + Math.sin(time * 1.3) * 0.03;
        Vector3d at = new Vector3d(body.feet().x, body.feet().y + body.height() * 0.5625 + tremor,
                body.feet().z);
        double s = body.height() / 32.0;
        Quaternionf ori = new Quaternionf().rotationY((float) -Math.toRadians(body.yaw()));
        int alpha = (int) Math.round(strength * 0.55 * paint.alpha() * 255);
        paint.apply(m, 0.25f);
        // Samples between 0.10 and 0.40 as the sine runs from -1 to 1.
        int facet = pale(paint, 0.10 + (Math.sin(time * 2.2) + 1) * 0.15, 0.35);
        int face = pale(paint, 0.55, 0.15);
        if (!body.humanoid()) {
            m.ellipsoid(at.x, at.y, at.z, body.width() * 0.5 * breath, body.height() * 0.45,
                    body.width() * 0.5 * breath, ori, Fx.withAlpha(facet, alpha), 10);
        } else {
            part(m, at, ori, s, 0, 6, 0, new Quaternionf().rotationX((float) (Math.sin(time * 0.7) * 0.08)),
                    4 * breath, 4 * breath, 4 * breath, -4, Fx.withAlpha(facet, alpha));
            part(m, at, ori, s, 0, 6, 0, new Quaternionf(), 4 * breath, 6, 2 * breath, 6, Fx.withAlpha(Fx.lerp(facet, face, 0.4), alpha));
            for (int sd = -1; sd <= 1; sd += 2) {
                Quaternionf arm = new Quaternionf().rotationZ((float) (-sd * 0.06 - sd * Math.sin(time * 1.1) * 0.03));
                part(m, at, ori, s, 6 * -sd, 4, 0, arm, 2 * breath, 6, 2 * breath, 6, Fx.withAlpha(Fx.lerp(facet, face, 0.5), alpha));
                part(m, at, ori, s, 2 * -sd, -6, 0, new Quaternionf(), 2 * breath, 6, 2 * breath, 6, Fx.withAlpha(face, alpha));
            }
        }
        fx.additive(true);
        double base = body.width() * 0.9 + Math.sin(time * 1.8) * 0.05;
        int seal = Fx.withAlpha(paint.color(0.3), (float) (strength * 90 * Math.max(0.4f, paint.bloom())));
        fx.ring(body.feet().x, body.feet().y + 0.02, body.feet().z, base * 0.7, base, seal, Fx.withAlpha(seal, 0f), 40);
        fx.additive(false);
    }

    /**
     * A body part in world space: origin offset from the figure's root, oriented by the part's own
     * swing composed on top of the caster's facing. {@code pivot} shifts the box along its own Y so
     * it rotates about an end — that is what makes a limb swing from the shoulder instead of the
     * middle.
     */
    private static void part(Meshes m, Vector3d at, Quaternionf ori, double s,
                             double ox, double oy, double oz, Quaternionf swing,
                             double sx, double sy, double sz, double pivot, int color) {
        // The part's swing is applied in the body frame, then the facing.
        Quaternionf world = new Quaternionf(ori).mul(swing);
        // the pivot shift along the part's own Y
        Vector3f lift = new Vector3f(0, (float) (-pivot * s), 0);
        world.transform(lift);
        Vector3f offset = new Vector3f((float) (ox * s), (float) (oy * s), (float) (oz * s));
        // The hinge point follows only the facing, not the part's own swing.
        ori.transform(offset);
        m.box(at.x + offset.x + lift.x, at.y + offset.y + lift.y, at.z + offset.z + lift.z,
                world, sx * s, sy * s, sz * s, color);
    }

    private void swarms(Fx fx, Meshes m, Minecraft mc, long now, double dt) {
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // Walks backward so remove(i) does not skip the next swarm.
        for (int i = swarms.size() - 1; i >= 0; i--) {
            Swarm s = swarms.get(i);
            double age = (now - s.born()) / 1e9;
            boolean living = s.assembling() ? assembling(fx, m, s, age) : breaking(m, mc, s, age, dt, scratch);
            // A swarm is kept at least 0.5 s even when nothing in it is visible yet.
            if (!living && age > 0.5) {
                // Returns this swarm's pieces to the shared cap; sample() is the only place that
                // adds to pieceTotal.
                pieceTotal -= s.pieces().size();
                swarms.remove(i);
            }
        }
    }

    /** Pieces coming apart: crumbling ones fall, land and fade where they lie; dissolving ones rise and fade. */
    private boolean breaking(Meshes m, Minecraft mc, Swarm s, double age, double dt, BlockPos.MutableBlockPos scratch) {
        Paint paint = s.look();
        Vec3 centre = s.body().feet().add(0, s.body().height() * 0.5, 0);
        double fall = 13.0; // downward acceleration, blocks per second squared
        boolean alive = false;
        boolean dissolving = s.breakup() == Breakup.DISSOLVE;
        paint.apply(m, dissolving ? 0.4f : 0.05f);

        for (Piece q : s.pieces()) {
            double fade = 1.0;
            if (age < q.release) {
                // Held at the body until its turn: a tremble that grows just before it lets go.
                double shake = Math.max(0, 1.0 - (q.release - age) / 0.35) * q.size * 0.35;
                double wobble = shake * Math.sin(age * 61 + q.spinX);
                double wobble2 = shake * Math.cos(age * 57 + q.spinY);
                m.box(q.x + wobble, q.y, q.z + wobble2, q.rot, q.size / 2, q.size / 2, q.size / 2, shade(paint, q.color, 1.0));
                alive = true;
                continue;
            }
            // Velocity is rolled once, on the first frame past release; freed stops later frames
            // from re-randomising it.
            if (!q.freed) {
                // Released: fly outward from the body's centre line as well as up.
                q.freed = true;
                ThreadLocalRandom r = ThreadLocalRandom.current();
                double ax = q.x - centre.x, az = q.z - centre.z;
                // Floored at 0.05 so a piece on the centre line does not divide by a near-zero
                // distance.
                double d = Math.max(0.05, Math.sqrt(ax * ax + az * az));
                double speed = dissolving ? r.nextDouble(0.1, 0.5) : r.nextDouble(0.3, 1.3);
                q.vx = ax / d * speed + r.nextDouble(-0.3, 0.3);
                q.vz = az / d * speed + r.nextDouble(-0.3, 0.3);
                q.vy = dissolving ? r.nextDouble(0.3, 1.1) : r.nextDouble(0.2, 1.6);
            }
            double live = age - q.release;
            if (dissolving) {
                // DISSOLVE rises and wanders, fading out whole.
                q.vy += 1.4 * dt; // small, slowly accelerating buoyancy
                q.vx += Math.sin(age * 3 + q.spinX) * 0.8 * dt; // wander, not straight lines
                q.vz += Math.cos(age * 2.6 + q.spinY) * 0.8 * dt;
                // Drag as a power of dt keeps the same 0.35 per-second decay at any frame rate; at
                // dt = 0.05 each frame scales by about 0.949.
                double drag = Math.pow(0.35, dt);
                q.vx *= drag;
                q.vz *= drag;
                q.x += q.vx * dt;
                q.y += q.vy * dt;
                q.z += q.vz * dt;
                q.rot.rotateX(q.spinX * 0.4f * (float) dt).rotateY(q.spinY * 0.4f * (float) dt);
                // fully faded by 1.6s, well before the 5s cutoff below
                fade = 1.0 - smooth(live / 1.6);
            } else if (q.landedAt < 0) {
                q.vy -= fall * dt;
                double drag = Math.pow(0.6, dt);
                q.vx *= drag;
                q.vz *= drag;
                double nx = q.x + q.vx * dt, ny = q.y + q.vy * dt, nz = q.z + q.vz * dt;
                // collide with the block under the piece
                scratch.set(nx, ny - q.size / 2, nz);
                if (q.vy < 0 && !mc.level.getBlockState(scratch).getCollisionShape(mc.level, scratch).isEmpty()) {
                    // Snaps the bottom face onto the top of the probed block; a probe at y 63.97
                    // puts the centre at 64 + size/2.
                    ny = Math.floor(ny - q.size / 2) + 1.0 + q.size / 2;
                    // Only falls faster than 1.4 blocks/s bounce, with 30% speed back up; slower
                    // hits set landedAt, which stops the physics for that piece.
                    if (Math.abs(q.vy) > 1.4) {
                        q.vy = -q.vy * 0.3; // bounce
                        q.vx *= 0.6;
                        q.vz *= 0.6;
                    } else {
                        q.vy = 0;
                        q.landedAt = age;
                    }
                }
                q.x = nx;
                q.y = ny;
                q.z = nz;
                q.rot.rotateX(q.spinX * (float) dt).rotateY(q.spinY * (float) dt);
            } else {
                // settled, and only then does it fade away
                fade = 1.0 - smooth((age - q.landedAt - 0.8) / 1.2);
            }
            // Also ends pieces that never land, so a crumbling swarm can still finish and be
            // removed.
            if (live > 5.0) {
                fade = 0; // hard limit on a piece's lifetime
            }
            if (fade <= 0.01) {
                continue;
            }
            alive = true;
            // Shrinks to 40% of full size as fade approaches zero.
            double size = q.size / 2 * (0.4 + 0.6 * fade);
            // dissolving pieces pale toward white as they age
            int c = dissolving ? Fx.lerp(q.color, 0xFFFFFFFF, Math.min(1.0, live * 0.6)) : q.color;
            m.box(q.x, q.y, q.z, q.rot, size, size, size, shade(paint, c, fade));
        }
        return alive;
    }

    /**
     * Pieces joining: each moves from its scatter point into place in an arc, the figure forming
     * from the feet up; a glow marks the moment the body is complete, then all pieces fade.
     */
    private boolean assembling(Fx fx, Meshes m, Swarm s, double age) {
        Paint paint = s.look();
        double time = s.time();
        double flash = 0.35;
        double rest = 0.5;
        // With over = 2 the swarm ends at 2 + 0.35 + 0.5 + 0.2 = 3.05 s.
        if (age > time + flash + rest + 0.2) {
            return false;
        }
        // Full until time + flash, then fades out over rest.
        double fade = age < time + flash ? 1.0 : 1.0 - smooth((age - time - flash) / rest);
        paint.apply(m, 0.3f);

        for (Piece q : s.pieces()) {
            // each piece arrives in its own order: the lower body first
            double arrive = smooth((age - q.release * 0.5) / Math.max(0.15, time - q.release * 0.5));
            // The arc peaks at 0.35 blocks halfway through the flight and is zero at both ends.
            double lift = Math.sin(arrive * Math.PI) * 0.35;
            double px = q.x + (q.hx - q.x) * arrive + lift * Math.cos(q.spinX);
            double py = q.y + (q.hy - q.y) * arrive + lift * 0.5;
            double pz = q.z + (q.hz - q.z) * arrive + lift * Math.sin(q.spinY);
            double size = q.size / 2 * (0.5 + 0.5 * arrive);
            // Every piece fades in over the first 0.15 s.
            double resolve = smooth(age / 0.15);
            m.box(px, py, pz, new Quaternionf().rotationXYZ((float) ((1 - arrive) * q.spinX),
                    (float) ((1 - arrive) * q.spinY), 0f), size, size, size,
                    shade(paint, Fx.lerp(q.color, 0xFFFFFFFF, (1 - arrive) * 0.5), resolve * fade));
        }
        // a bloom peaking as the arrival completes
        if (age > time * 0.8 && paint.bloom() > 0.1f) {
            Body body = s.body();
            // Peaks at 1 when age equals time and is zero 0.35 s either side.
            double seat = Math.max(0, 1.0 - Math.abs(age - time) / 0.35);
            fx.additive(true);
            fx.glow(body.feet().x, body.feet().y + body.height() * 0.55, body.feet().z,
                    body.height() * 0.8, paint.color(0.3, seat * 0.6 * Math.max(0.4f, paint.bloom())));
            fx.additive(false);
        }
        return true;
    }

    private static int shade(Paint paint, int rgb, double fade) {
        // Fade is clamped to 0..1 before scaling the paint's alpha.
        return Fx.withAlpha(rgb, (float) (255.0f * paint.alpha() * Math.max(0, Math.min(1, fade))));
    }
}
