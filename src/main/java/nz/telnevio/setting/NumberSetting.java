package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * A numeric value with a defined range and step. {@code trySet} parses a number. Values snap to the nearest
 * step and clamp to the range.
 */
public final class NumberSetting extends Setting<Double> {
    private final double min, max, step;
    private final String unit;

    public NumberSetting(String name, double defaultValue, double min, double max, double step, String unit) {
        super(name, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
        this.unit = unit;
        // The range and step exist only from this point, so the default is snapped and clamped
        // here: 0.33 with step 0.1 is stored as 0.3.
        this.value = validate(defaultValue);
    }

    public double min() { return min; }
    public double max() { return max; }
    public double step() { return step; }
    public String unit() { return unit; }

    // Compact codec: SELF-DESCRIBING, so no per-module min/max/step is needed. One varint: bits 0-2 pick a
    // power-of-ten scale (0=1, 1=10, 2=100, 3=1000, 4=10000, 5=100000, 6=1000000); the rest is the zigzag-encoded
    // integer k, so the value is k × 10^-scale. Scale 7 marks a raw double that follows.
    private static final double[] POW10 = {1, 10, 100, 1_000, 10_000, 100_000, 1_000_000};
    /**
     * A scale field of 7 is never an index into POW10, whose indexes run from 0 to 6.
     */
    private static final int RAW = 7;
    @Override public void writeCompact(DataOutput out) throws IOException {
        double v = value;
        for (int i = 0; i < POW10.length; i++) {
            double scaled = v * POW10[i];
            long k = Math.round(scaled);
            // The 1e-6 tolerance absorbs float noise. Keeping k below 2^52 leaves room for the
            // zigzag and the 3-bit shift. Example: 0.25 gives scale 2 and k=25, so zigzag gives 50
            // and the packed value is 50<<3|2 = 402.
            if (Math.abs(scaled - k) < 1e-6 && Math.abs(k) < (1L << 52)) {   // exactly representable at this scale
                writeVarInt(out, (zigzag(k) << 3) | i);                     // scale index in the low 3 bits
                return;
            }
        }
        // This single byte must read back as packed value 7 for readCompact to recognise the raw
        // form.
        out.writeByte(RAW); out.writeDouble(v);                              // not exactly representable: raw double
    }
    @Override public void readCompact(DataInput in) throws IOException {
        long packed = readVarLong(in);
        // Example: packed 402 gives scale 2, and 402>>>3 = 50 unzigzags to 25, which reads as
        // 0.25.
        int scale = (int) (packed & 0b111);
        if (scale == RAW) { set(in.readDouble()); return; }                  // raw double fallback
        set(unzigzag(packed >>> 3) / POW10[scale]);                          // k × 10^-scale
    }
    @Override public void readCompactPositional(DataInput in) throws IOException {   // min + VarInt(stepIndex); without a step, a raw double
        // The step index counts up from min. With a step of zero or less, a raw double follows
        // instead.
        if (step > 0) set(min + readVarInt(in) * step); else set(in.readDouble());
    }
    /**
     * Zigzag maps -1 to 1 and 1 to 2, so small negative numbers stay short as varints.
     */
    private static long zigzag(long n) { return (n << 1) ^ (n >> 63); }
    private static long unzigzag(long n) { return (n >>> 1) ^ -(n & 1); }

    public float getFloat() { return (float) (double) value; }
    public int getInt() { return (int) Math.round(value); }

    /** Position across the range as 0.0 … 1.0. */
    public double fraction() { return max == min ? 0 : (value - min) / (max - min); }
    /** Sets the value from a 0.0 … 1.0 position across the range. */
    public void setFraction(double t) { set(min + Math.max(0, Math.min(1, t)) * (max - min)); }

    public String display() {
        // Show as many decimals as the step has.
        int decimals = Math.max(0, java.math.BigDecimal.valueOf(step).stripTrailingZeros().scale());
        return String.format(Locale.ROOT, "%." + decimals + "f", value) + unit;
    }

    @Override protected Double validate(Double v) {
        // Example: with min 0 and step 0.5, an input of 1.3 snaps to 1.5.
        double snapped = step > 0 ? min + Math.round((v - min) / step) * step : v;   // snap to the step grid…
        double clamped = Math.max(min, Math.min(max, snapped));            // …and to [min, max]
        // Rounds to 6 decimals, so any precision finer than 1e-6 is lost.
        return Math.round(clamped * 1e6) / 1e6;                             // tidy float noise (0.30000000000000004)
    }

    @Override public JsonElement toJson() { return new JsonPrimitive(value); }

    @Override public void fromJson(JsonElement json) {
        // Only JSON numbers are accepted; numeric strings are ignored.
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) return;
        set(json.getAsDouble());
    }

    @Override public boolean trySet(String input) {
        try {
            set(Double.parseDouble(input.trim()));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override public String describeValue() { return display(); }
}
