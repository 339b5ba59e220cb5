package nz.telnevio.anim;

// A damped spring integrated with semi-implicit Euler on a fixed 240Hz step. Position and
// velocity are doubles so small per-step changes are not lost to float rounding.
public final class Spring {
    /**
     * The long step is at most 0.5s, so one call runs at most 120 steps.
     */
    private static final double STEP_HZ = 240.0;
    private static final double MAX_ELAPSED = 0.5;

    public double x;
    public double target;
    public double velocity;
    public double stiffness;
    public double damping;

    public Spring(double x, double stiffness, double damping) {
        this.x = x;
        this.target = x;
        this.stiffness = stiffness;
        this.damping = damping;
    }

    // a = -k*(x - target) - c*v ; v += a*dt ; x += v*dt
    public void step(double dt) {
        double a = -stiffness * (x - target) - damping * velocity;
        velocity += a * dt;
        x += velocity * dt;
    }

    // Snaps position and target to the value and kills any velocity.
    public void snap(double to) {
        x = to;
        target = to;
        velocity = 0.0;
    }

    public boolean atRest() {
        // Both speed and distance must be small, so a spring passing quickly through its target is
        // not at rest.
        return Math.abs(velocity) < 0.01 && Math.abs(x - target) < 0.001;
    }

    public float xf() {
        return (float) x;
    }

    // Advances all springs by however much time has passed in 240Hz steps, clamped to 0.5s
    // of elapsed time.
    public static void advance(double elapsed, Iterable<Spring> springs) {
        double el = Math.min(Math.max(elapsed, 0.0), MAX_ELAPSED);
        // The step count is rounded, and the elapsed time is split evenly across the steps. For
        // example, 0.1s gives 24 steps of about 0.00417s each. An elapsed time of zero still runs
        // one step, with dt 0, which moves nothing.
        int steps = Math.max(1, (int) Math.round(el * STEP_HZ));
        double dt = el / steps;

        for (int i = 0; i < steps; i++) {
            for (Spring spring : springs) {
                spring.step(dt);
            }
        }
    }

    // Sets both springs' stiffness/damping and their targets. Moving right (the leading target
    // increases), the leading spring is the softer, slower one and the tail the stiffer; moving
    // left it is the other way round.
    public static void aimPill(Spring leading, Spring tail, double leadingTarget, double tailTarget) {
        // This compares against the previous target, so it must run before the targets are
        // overwritten below. An unchanged target counts as leftward.
        boolean rightward = leadingTarget > leading.target;

        double leadingStiffness = rightward ? 120.0 : 300.0;
        double tailStiffness = rightward ? 300.0 : 120.0;

        leading.stiffness = leadingStiffness;
        tail.stiffness = tailStiffness;
        leading.damping = rightward ? 17.0 : 26.0;
        tail.damping = rightward ? 26.0 : 17.0;

        leading.target = leadingTarget;
        tail.target = tailTarget;
    }
}
