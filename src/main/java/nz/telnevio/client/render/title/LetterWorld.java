/*
 * Steps a world of rigid polygon letters at a fixed 240 Hz rate, with optional dragging of one
 * letter toward a pointer. Each step accelerates every body, adds the drag impulse to the held
 * body, runs each body's bounds handling, resolves contacts between every pair once, then
 * integrates. grab records the held body and its grab point in body-local coordinates; target then
 * moves the goal, and release ends the drag. The contact array and contactX/contactY are scratch
 * state written by axis and read back by collide.
 */
package nz.telnevio.client.render.title;

import java.util.ArrayList;
import java.util.List;

final class LetterWorld {
    private static final float STEP     = 1f / 240f;
    private static final float RESTITUTION = 0.12f;
    private static final float FRICTION = 0.5f;
    private static final float PULL = 26f;
    private static final float MAX_PULL_SPEED = 30f;

    final List<LetterBody> bodies = new ArrayList<>();
    private float accumulator;
    private LetterBody held;
    private float localX;
    private float localY;
    private float targetX;
    private float targetY;

    void advance(float delta) {
        // Capping the backlog at 0.1 s limits one call to about 24 steps; any leftover fraction of
        // a step carries into the next call.
        accumulator = Math.min(accumulator + delta, 0.1f);
        while (accumulator >= STEP) {
            step();
            accumulator -= STEP;
        }
    }

    private void step() {
        for (LetterBody body : bodies) {
            // Cleared every step so that only contacts found by collide in this step mark a body
            // as touching.
            body.touching = false;
            body.accelerate();
        }
        // Drag runs before bounds and contacts, so the pulled velocity goes through the contact
        // solver in the same step.
        if (held != null) { pull(held); }
        for (LetterBody body : bodies) { body.solveBounds(); }
        // j starts after i, so each unordered pair is tested exactly once.
        for (int i = 0; i < bodies.size(); i++) {
            for (int j = i + 1; j < bodies.size(); j++) {
                collide(bodies.get(i), bodies.get(j));
            }
        }
        for (LetterBody body : bodies) { body.integrate(); }
    }

    void grab(LetterBody body, float x, float y) {
        // Releasing first clears the held flag on any previously dragged body.
        release();
        held = body;
        // Rotating the offset by -angle stores it in body space: at angle 90° a world offset (0,1)
        // becomes local (1,0), and pull rotates it back as the letter turns.
        float cos = (float) Math.cos(-body.angle);
        float sin = (float) Math.sin(-body.angle);
        float dx = x - body.x;
        float dy = y - body.y;
        localX = cos * dx - sin * dy;
        localY = sin * dx + cos * dy;
        targetX = x;
        targetY = y;
        body.held = true;
        body.wake();
    }

    /**
     * Only moves the goal; nothing is pulled unless a body is held.
     */
    void target(float x, float y) {
        targetX = x;
        targetY = y;
    }

    void release() {
        if (held != null) { held.held = false; held.wake(); }
        held = null;
    }

    LetterBody held() { return held; }

    private void pull(LetterBody body) {
        body.wake();
        // Spring anchored on the body at the grab point: the local grab
        // offset is rotated into world space as the letter turns.
        float cos = (float) Math.cos(body.angle);
        float sin = (float) Math.sin(body.angle);
        float rx = cos * localX - sin * localY;
        float ry = sin * localX + cos * localY;
        float anchorX = body.x + rx;
        float anchorY = body.y + ry;
        // Desired speed grows with distance: 0.5 units away gives 13 units/s, and beyond about
        // 1.15 units the cap of 30 applies.
        float desiredVx = (targetX - anchorX) * PULL;
        float desiredVy = (targetY - anchorY) * PULL;
        float speed = (float) Math.hypot(desiredVx, desiredVy);
        if (speed > MAX_PULL_SPEED) {
            float scale = MAX_PULL_SPEED / speed;
            desiredVx *= scale;
            desiredVy *= scale;
        }
        // Velocity of the anchor point includes the rotational term spin × r.
        float anchorVx = body.vx - body.spin * ry;
        float anchorVy = body.vy + body.spin * rx;
        float errorX = desiredVx - anchorVx;
        float errorY = desiredVy - anchorVy;
        // Solve the anchor's velocity error through the effective mass
        // matrix at the grab point.
        float invInertia = 1f / body.inertia;
        // a, b and c form the symmetric 2×2 matrix mapping an impulse at the anchor to its
        // velocity change; the impulse is found through its inverse, scaled to 85% of the full
        // correction.
        float a = 1f + ry * ry * invInertia;
        float b = -rx * ry * invInertia;
        float c = 1f + rx * rx * invInertia;
        float det = a * c - b * b;
        if (Math.abs(det) < 1.0e-6f) { return; }
        float impulseX = 0.85f * (c * errorX - b * errorY) / det;
        float impulseY = 0.85f * (a * errorY - b * errorX) / det;
        body.vx += impulseX;
        body.vy += impulseY;
        body.spin += (rx * impulseY - ry * impulseX) * invInertia;
        // Spin loses 1.25% per step while held, which damps swinging.
        body.spin *= 0.9875f;
    }

    private final float[] contact = new float[4];
    private float contactX, contactY;

    private void collide(LetterBody a, LetterBody b) {
        // Two settled bodies are skipped; a cheap bounding-circle test
        // precedes the polygon test.
        if (a.asleep && b.asleep) { return; }
        if (!overlaps(a, b)) { return; }
        // Separating Axis Theorem over the faces of both polygons: the
        // least-penetrating face gives depth and normal, and the deepest
        // vertex of the other body is used as the single contact point.
        float best = -Float.MAX_VALUE;
        int owner = 1;
        float nx = 0, ny = 0, pointX = 0, pointY = 0;
        for (int side = 0; side < 2; side++) {
            // a's faces are tested against b, then b's against a; any separating face ends the
            // test.
            if (!axis(side == 0 ? a : b, side == 0 ? b : a)) { return; }
            if (contact[0] > best) {
                best = contact[0];
                owner = side == 0 ? 1 : 0; // 1 = a owns the face
                nx = contact[1]; ny = contact[2];
                pointX = contactX; pointY = contactY;
            }
        }
        float depth = -best;
        if (depth <= 0f) { return; }
        // Flipping orients the normal the way the correction below expects: a moves against it, b
        // along it.
        if (owner == 0) { nx = -nx; ny = -ny; }
        a.wake(); b.wake();
        a.touching = true; b.touching = true;
        impulse(a, b, nx, ny, pointX, pointY);
        // A slop of 0.004 is left and 60% of the rest removed: depth 0.014 gives 0.006, split by
        // inverse mass, so equal masses each move 0.003.
        float corrected = Math.max(0f, depth - 0.004f) * 0.6f;
        float wa = 1f / a.mass, wb = 1f / b.mass;
        a.x -= nx * corrected * wa / (wa + wb); a.y -= ny * corrected * wa / (wa + wb);
        b.x += nx * corrected * wb / (wa + wb); b.y += ny * corrected * wb / (wa + wb);
        // Keep the narrow phase from using the previous position.
        a.updateWorld();
        b.updateWorld();
    }

    // Tests the reference body's faces as separating axes. Returns false
    // if any face separates the bodies; otherwise fills contact[] (depth,
    // normal) and the contact point with the face of least penetration.
    private boolean axis(LetterBody ref, LetterBody other) {
        int n = ref.wx.length;
        float gap = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // The modulo wraps the last vertex back to the first, closing the polygon.
            int j = (i + 1) % n;
            float ex = ref.wx[j] - ref.wx[i], ey = ref.wy[j] - ref.wy[i];
            float elen = (float) Math.hypot(ex, ey);
            // Near-zero-length edges have no usable normal and are skipped.
            if (elen < 1.0e-5f) { continue; }
            float fx = ey / elen, fy = -ex / elen;
            float sup = Float.MAX_VALUE;
            int vertex = 0;
            for (int p = 0; p < other.wx.length; p++) {
                // Signed distance of each vertex of other from the face; the minimum is its
                // deepest vertex.
                float d = (other.wx[p] - ref.wx[i]) * fx + (other.wy[p] - ref.wy[i]) * fy;
                if (d < sup) { sup = d; vertex = p; }
            }
            // A positive minimum means every vertex lies outside this face, so the bodies are
            // apart.
            if (sup > 0f) { return false; }
            // The largest (least negative) value is the face of least penetration.
            if (sup > gap) {
                gap = sup;
                contact[0] = sup; contact[1] = fx; contact[2] = fy;
                contactX = other.wx[vertex]; contactY = other.wy[vertex];
            }
        }
        return true;
    }

    private static boolean overlaps(LetterBody a, LetterBody b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        float reach = a.radius + b.radius;
        // Strict comparison counts exactly touching circles as apart.
        return dx * dx + dy * dy < reach * reach;
    }

    private static void impulse(LetterBody a, LetterBody b, float nx, float ny,
                                float px, float py) {
        float wa = 1f / a.mass, wb = 1f / b.mass;
        float sa = wa / a.inertia, sb = wb / b.inertia;
        float ax = px - a.x, ay = py - a.y;
        float bx = px - b.x, by = py - b.y;
        // Relative normal velocity of b against a at the contact point; negative means closing.
        float vn = (b.vx - b.spin * by - (a.vx - a.spin * ay)) * nx
                 + (b.vy + b.spin * bx - (a.vy + a.spin * ax)) * ny;
        if (vn > 0f) { return; }
        // Restitution only above a threshold so resting stacks settle.
        float bounce = vn < -2f ? RESTITUTION : 0f;
        float ca = ax * ny - ay * nx, cb = bx * ny - by * nx;
        float kn = wa + wb + ca * ca * sa + cb * cb * sb;
        float lambda = -(1f + bounce) * vn / kn;
        apply(a, b, nx * lambda, ny * lambda, ax, ay, bx, by);
        // Hard impacts are recorded on both bodies.
        if (vn < -4f) {
            // vn = -5 records an impact of at least 3 on each body.
            a.impact = Math.max(a.impact, -vn * 0.6f);
            b.impact = Math.max(b.impact, -vn * 0.6f);
        }
        float tvx = (b.vx - b.spin * by) - (a.vx - a.spin * ay);
        float tvy = (b.vy + b.spin * bx) - (a.vy + a.spin * ax);
        float tx = -ny, ty = nx;
        float vt = tvx * tx + tvy * ty;
        float ct = ax * ty - ay * tx, cu = bx * ty - by * tx;
        float kt = wa + wb + ct * ct * sa + cu * cu * sb;
        // The friction impulse is clamped to ±0.5·lambda, the Coulomb limit for this contact.
        float ft = Math.max(-FRICTION * lambda, Math.min(FRICTION * lambda, -vt / kt));
        apply(a, b, tx * ft, ty * ft, ax, ay, bx, by);
    }

    private static void apply(LetterBody a, LetterBody b, float ix, float iy,
                              float ax, float ay, float bx, float by) {
        // Equal and opposite: a takes the impulse negated, b takes it as given, each with its own
        // angular response.
        float wa = 1f / a.mass, wb = 1f / b.mass;
        a.vx -= ix * wa; a.vy -= iy * wa;
        a.spin -= (ax * iy - ay * ix) * wa / a.inertia;
        b.vx += ix * wb; b.vy += iy * wb;
        b.spin += (bx * iy - by * ix) * wb / b.inertia;
    }
}
