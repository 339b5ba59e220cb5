package nz.telnevio.util;

/** Precedence for competing head-rotation requests. */
public enum RotationPriority {
    COSMETIC(10),
    COMBAT(100),
    TOWER(140),
    SCAFFOLD(150);

    private final int value;

    RotationPriority(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** Whether a request at this priority may displace a holder at {@code other}. */
    public boolean outranks(RotationPriority other) {
        // Uses >=, so an equal priority displaces the holder: a COMBAT request replaces another
        // COMBAT holder.
        return value >= other.value;
    }
}
