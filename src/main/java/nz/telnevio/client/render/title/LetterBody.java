package nz.telnevio.client.render.title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One letter as a 2D rigid body (its convex hull) falling onto a floor between
 * two walls. Contacts are solved with sequential normal and friction impulses,
 * with rolling resistance, an optional righting spring toward
 * {@link #restAngle} and sleep once it has been still for a while. Rotations
 * are about z, y points up.
 */
final class LetterBody {

    /** Gravity and the fixed time step every solve and integration uses. */
    static final float GRAVITY = 28f, STEP = 1f / 240f;

    private static final float RESTITUTION = 0.15f;
    private static final float FRICTION = 0.8f;
    /** Sequential impulse iterations per step. */
    private static final int ITERATIONS = 10;
    /** Rolling resistance against spin, scaled by the floor's support impulse. */
    private static final float ROLLING = 0.03f;

    /** Contacts are made once a hull point comes within this gap of a plane. */
    private static final float SPECULATIVE = 0.08f;

    // body-local geometry: hull points relative to the COM, inertia, mass
    private final float[] hx, hy;
    final float comX, comY, inertia, mass, radius;
    // State (caller seeds it, then steps)
    float x, y, angle, vx, vy, spin;
    /**
     * Starts asleep, so stepping does nothing until set() or wake() is called.
     */
    boolean asleep = true;
    /** Held by the pointer: no righting and no sleep. */
    boolean held, touching;
    /** Strongest impact speed recorded by a contact. */
    float impact;

    /** World-space hull points, refreshed by {@link #updateWorld}. */
    final float[] wx, wy;

    /** Angle it is righted toward when nearly at rest on the floor. */
    float restAngle;
    /** Left and right wall positions (x). */
    float wallMin = -1e9f;
    float wallMax = 1e9f;
    /**
     * Seconds spent nearly still; the body sleeps once this passes 0.35.
     */
    private float still;
    private int contacts;

    private final float[] rx, ry, nx, ny, jn, jt, bounce;
    private boolean righting;

    LetterBody(List<float[]> hull, float comX, float comY, float inertia, float mass) {
        int n = hull.size();
        hx = new float[n];
        hy = new float[n];
        float r = 0;
        for (int i = 0; i < n; i++) {
            hx[i] = hull.get(i)[0] - comX;
            hy[i] = hull.get(i)[1] - comY;
            r = Math.max(r, (float) Math.hypot(hx[i], hy[i]));
        }
        this.comX = comX;
        this.comY = comY;
        // These floors keep the impulse divisions finite for a sliver or a point-like shape.
        this.inertia = Math.max(1e-3f, inertia);
        this.mass = Math.max(0.05f, mass);
        this.radius = r;
        wx = new float[n];
        wy = new float[n];
        // Each hull point opens at most three rows per step (floor and both walls), so 3n rows
        // always fit and plane() needs no bound check.
        int rows = n * 3;
        rx = new float[rows];
        ry = new float[rows];
        nx = new float[rows];
        ny = new float[rows];
        jn = new float[rows];
        jt = new float[rows];
        bounce = new float[rows];
    }

    /** Body for one letter mesh, null when its front is degenerate. */
    static LetterBody of(LetterMesh.Glyph g) {
        // Every corner of every quad, caps and sides, feeds the hull. Only front caps (side 0 with
        // first-vertex normal z, v[5], above 0.5) feed area, centroid and inertia, so each cap is
        // counted once.
        List<float[]> pts = new ArrayList<>();
        double area = 0, mx = 0, my = 0;
        List<double[]> cells = new ArrayList<>();
        for (LetterMesh.Quad q : g.quads()) {
            float[] v = q.v();
            for (int i = 0; i < 4; i++) pts.add(new float[]{v[i * 6], v[i * 6 + 1]});
            if (q.side() != 0 || !(v[5] > 0.5f)) continue;
            double a = 0;
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                a += (double) (v[i * 6] * v[j * 6 + 1] - v[j * 6] * v[i * 6 + 1]);
            }
            // The absolute value makes either winding give a positive area.
            a = Math.abs(a / 2);
            double cx = (v[0] + v[6] + v[12] + v[18]) / 4, cy = (v[1] + v[7] + v[13] + v[19]) / 4;
            area += a;
            mx += a * cx;
            my += a * cy;
            cells.add(new double[]{cx, cy, a});
        }
        List<float[]> hull = hull(pts);
        // Fewer than three hull points, or no front area, means no body.
        if (hull.size() < 3 || area <= 0) return null;
        double cx = mx / area, cy = my / area, inertia = 0;
        // Inertia per unit area, with each cell treated as a point mass at its centre. Two cells
        // of area 2 at x = ±1 give COM 0 and (2·1 + 2·1) / 4 = 1.
        for (double[] c : cells) inertia += c[2] * ((c[0] - cx) * (c[0] - cx) + (c[1] - cy) * (c[1] - cy));
        inertia /= area;
        return new LetterBody(hull, (float) cx, (float) cy, (float) inertia, (float) area);
    }

    /** Convex hull, anticlockwise (y up). */
    static List<float[]> hull(List<float[]> pts) {
        List<float[]> p = new ArrayList<>(pts);
        // Sorted by x then y; the first pass builds the lower chain left to right, the second the
        // upper chain right to left.
        p.sort((a, b) -> a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[1], b[1]));
        float[][] h = new float[p.size() * 2][];
        int k = 0;
        for (int pass = 0; pass < 2; pass++) {
            int start = k;
            for (int i = 0; i < p.size(); i++) {
                float[] pt = p.get(pass == 0 ? i : p.size() - 1 - i);
                while (k >= start + 2 && cross(h[k - 2], h[k - 1], pt) <= 0) k--;
                h[k++] = pt;
            }
            // The last point of each chain starts the other one, so it is dropped. Empty input
            // leaves k at -2 and a single point leaves 0; both become an empty hull.
            k--;
        }
        return new ArrayList<>(Arrays.asList(h).subList(0, Math.max(0, k)));
    }

    /**
     * Positive when o→a→b turns anticlockwise. The hull also pops on zero, so collinear and
     * duplicate points are dropped.
     */
    private static float cross(float[] o, float[] a, float[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** Place it at a pose with a velocity, and wake it to settle from there. */
    void set(float px, float py, float a, float svx, float svy, float svr) {
        x = px;
        y = py;
        angle = a;
        vx = svx;
        vy = svy;
        spin = svr;
        wake();
    }

    /** Pin the pose: zero velocity, asleep. */
    void hold(float px, float py, float a) {
        set(px, py, a, 0, 0, 0);
        // set() wakes it, so sleep is forced back on to keep the pose. integrate() skips a
        // sleeping body, so the world points are refreshed here.
        asleep = true;
        updateWorld();
    }

    void wake() {
        asleep = false;
        still = 0;
    }

    /** Height of the COM above the floor when the hull rests on it at
     *  {@code angle}. */
    float restHeight(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float min = Float.MAX_VALUE;
        // Lowest rotated y relative to the COM. A square of half-size 1 gives 1 at angle 0 and
        // about 1.414 at 45°.
        for (int i = 0; i < hx.length; i++) min = Math.min(min, s * hx[i] + c * hy[i]);
        return -min;
    }

    /** Does its lowest face (body frame) reach across the COM, so it can stand on it? */
    boolean standsUpright() {
        float bottom = Float.MAX_VALUE;
        for (float v : hy) bottom = Math.min(bottom, v);
        // the bottom face's extent across x
        float tlo = Float.MAX_VALUE, thi = -Float.MAX_VALUE;
        // Points within 0.01 of the lowest y form the bottom face at angle 0. It counts when its x
        // range covers the COM within 0.02.
        for (int i = 0; i < hy.length; i++) if (hy[i] < bottom + 0.01f) {
            tlo = Math.min(tlo, hx[i]);
            thi = Math.max(thi, hx[i]);
        }
        return tlo <= 0.02f && thi >= -0.02f;
    }

    /** Horizontal extent of the world hull {min, max}. */
    float[] span() {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = 0; i < hx.length; i++) {
            float bx = x + c * hx[i] - s * hy[i];
            lo = Math.min(lo, bx);
            hi = Math.max(hi, bx);
        }
        return new float[]{lo, hi};
    }

    /** Resting on the floor: asleep or in slow contact, near its rest height. */
    boolean grounded() {
        // && binds before ||. A sleeping body needs only the height test; an awake one also needs
        // a contact and |vy| below 1.5.
        return (asleep || contacts > 0 && Math.abs(vy) < 1.5f) && y - restHeight(angle) < 0.2f;
    }

    void updateWorld() {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        for (int i = 0; i < hx.length; i++) {
            wx[i] = x + c * hx[i] - s * hy[i];
            wy[i] = y + s * hx[i] + c * hy[i];
        }
    }

    /** Step under gravity and the floor for up to {@code seconds}, stopping once
     *  it sleeps. */
    void settle(float seconds) {
        // One second is 240 steps. A body that is already asleep takes none.
        for (int i = 0; i < seconds / STEP && !asleep; i++) {
            accelerate();
            solveBounds();
            integrate();
        }
    }

    /** Gravity into the velocities. */
    void accelerate() {
        if (!asleep) vy -= GRAVITY * STEP;
    }

    /** Collects floor and wall contacts, solves normal and friction impulses,
     *  then applies the righting spring or rolling resistance. */
    void solveBounds() {
        // a sleeping body never enters contact resolution
        if (asleep) {
            contacts = 0;
            return;
        }
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        int m = 0;
        for (int k = 0; k < hx.length; k++) {
            float bx = c * hx[k] - s * hy[k], by = s * hx[k] + c * hy[k];
            // Rows are rebuilt each step with zero accumulated impulse, in floor, left wall, right
            // wall order per point.
            m = plane(m, bx, by, 0, 1, y + by);                  // floor
            m = plane(m, bx, by, 1, 0, x + bx - wallMin);        // left wall
            m = plane(m, bx, by, -1, 0, wallMax - (x + bx));     // right wall
        }
        for (int it = 0; it < ITERATIONS && m > 0; it++) {
            for (int k = 0; k < m; k++) {
                // normal impulse toward the speculative bias
                float rnA = rx[k] * ny[k] - ry[k] * nx[k];
                // Contact point velocity v + ω×r = (vx - ω·ry, vy + ω·rx), taken along the normal.
                float vn = (vx - spin * ry[k]) * nx[k] + (vy + spin * rx[k]) * ny[k];
                // Effective mass is 1 + (r×n)²/inertia, so impulses act per unit mass.
                float d = (bounce[k] - vn) / (1 + rnA * rnA / inertia);
                float old = jn[k];
                // The accumulated impulse is clamped, not the increment, so later iterations may
                // take back push but never pull.
                jn[k] = Math.max(0, old + d);
                d = jn[k] - old;
                vx += d * nx[k];
                vy += d * ny[k];
                spin += rnA * d / inertia;
                // friction along the tangent, clamped to μ·normal
                float tx = -ny[k], ty = nx[k];
                float rt = rx[k] * ty - ry[k] * tx;
                float vt = (vx - spin * ry[k]) * tx + (vy + spin * rx[k]) * ty;
                float dt = -vt / (1 + rt * rt / inertia);
                float lim = FRICTION * jn[k], oldT = jt[k];
                jt[k] = Math.max(-lim, Math.min(lim, oldT + dt));
                dt = jt[k] - oldT;
                vx += dt * tx;
                vy += dt * ty;
                spin += rt * dt / inertia;
            }
        }
        // count active contacts and sum the upward support impulse
        float supportPush = 0;
        contacts = 0;
        for (int k = 0; k < m; k++) if (jn[k] > 0.0f) {
            contacts++;
            // Only floor rows have ny above 0.5. Walls count as contacts but add no support.
            if (ny[k] > 0.5f) supportPush += jn[k];
        }
        // slow and near restAngle: a damped torsional spring turns it onto it
        righting = !held && contacts > 0
            && Math.abs(vx) < 0.6f && Math.abs(vy) < 0.6f
            && Math.abs(Math.IEEEremainder(restAngle - angle, Math.PI * 2)) < 0.25;
        if (righting) {
            // IEEEremainder wraps the error into [-π, π], and 0.25 rad is about 14°. With
            // stiffness 140 and damping 14, an error of 0.1 rad at zero spin adds about 0.058 spin
            // per step.
            float err = (float) Math.IEEEremainder(restAngle - angle, Math.PI * 2);
            spin += (err * 140f - spin * 14f) * STEP;
            // 0.99375 per step leaves about 22% of vx after one second (240 steps).
            vx *= 0.99375f;
        } else if (supportPush > 0) {
            // rolling resistance: spin decays in proportion to the support impulse
            float decay = ROLLING * supportPush / inertia;
            // Spin decays to zero and stops there instead of reversing.
            spin = Math.abs(spin) <= decay ? 0 : spin - decay * Math.signum(spin);
            vx *= 0.99375f;
        }
    }

    /** True when no hull point lies much nearer the COM than the farthest one. */
    boolean round() {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < hx.length; i++) {
            min = Math.min(min, (float) Math.hypot(hx[i], hy[i]));
        }
        // Only hull points count, so any hull whose points are all about equally far from the COM
        // passes.
        return min > radius * 0.85f;
    }

    /** Adds a contact row for hull offset (hx,hy) against the plane with normal
     *  (ax,ay) when its {@code gap} is within the speculative margin. */
    private int plane(int m, float hx, float hy, float ax, float ay, float gap) {
        // No row once the gap reaches the margin.
        if (gap >= SPECULATIVE) return m;
        rx[m] = hx;
        ry[m] = hy;
        nx[m] = ax;
        ny[m] = ay;
        jn[m] = 0;
        jt[m] = 0;
        float vn = (vx - spin * hy) * ax + (vy + spin * hx) * ay;
        // open gaps may close within the step; penetration is pushed out at 0.2 per step
        float targetSpeed = gap > 0.0f ? -gap / STEP : -0.2f * gap / STEP;
        // a fast hit in contact bounces with restitution
        if (gap < 0.01f && vn < -3.0f) {
            // The bounce uses the COM velocity into the plane, not the contact point's, times
            // 0.15. It can only raise the target.
            targetSpeed = Math.max(targetSpeed, RESTITUTION * Math.max(0.0f, -(vx * ax + vy * ay)));
            // Keeps the largest value seen; nothing here resets it.
            impact = Math.max(impact, -vn);
        }
        // Target normal speed: a gap of 0.024 allows approach down to -5.76, and a penetration of
        // 0.01 asks for +0.48 outward.
        bounce[m] = targetSpeed;
        return m + 1;
    }

    /** Semi-implicit Euler step, a clamp against sinking through the floor, then
     *  sleep once it has been nearly still in contact for long enough. */
    void integrate() {
        if (asleep) return;
        x += vx * STEP;
        y += vy * STEP;
        angle += spin * STEP;
        // The clamp uses the rest height at the new angle, allowing 0.05 of slop.
        float h = restHeight(angle);
        // never sink more than a small slop below the floor
        if (y < h - 0.05f) y = h - 0.05f;
        float lean = (float) Math.IEEEremainder(restAngle - angle, Math.PI * 2);
        // while righting, it may only sleep once it is nearly at restAngle
        boolean settles = !(righting && !(Math.abs(lean) < 0.035f));
        // touching counts as contact for sleep, but then y is not snapped to the rest height. A
        // held body never sleeps.
        if (!held && settles && (contacts > 0 || touching)
                && Math.abs(vx) < 0.06f && Math.abs(vy) < 0.06f
                && Math.abs(spin) < 0.06f) {
            still += STEP;
            if (still > 0.35f) {
                asleep = true;
                spin = 0;
                vy = 0;
                vx = 0;
                if (righting) {
                    // A righted body sleeps exactly at restAngle, with its height recomputed for
                    // that angle.
                    angle = restAngle;
                    h = restHeight(angle);
                }
                if (!touching) y = h;
            }
        } else {
            still = 0;
        }
        // Runs even while awake, so wx and wy match the pose after every step.
        updateWorld();
    }
}
