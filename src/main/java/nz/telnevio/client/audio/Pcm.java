/*
 * Mono samples with their rate, reporting duration and a peak envelope split into equal slices.
 */
package nz.telnevio.client.audio;

/** Mono PCM, samples in -1..1. */
public record Pcm(float[] samples, int rate) {
    public double seconds() {
        return samples.length / (double) rate;
    }

    // Peak absolute amplitude per equal slice.
    public float[] peaks(int buckets) {
        float[] out = new float[Math.max(1, buckets)];
        int n = samples.length;
        for (int b = 0; b < out.length; b++) {
            // The long product keeps n*b from overflowing int on long clips.
            int s0 = (int) ((long) n * b / out.length);
            // Each slice spans at least one sample, so with 3 samples and 5 buckets, bucket 0
            // still reads sample 0; empty samples give all zeros.
            int s1 = Math.max(s0 + 1, (int) ((long) n * (b + 1) / out.length));
            float peak = 0f;
            for (int i = s0; i < s1 && i < n; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            out[b] = peak;
        }
        return out;
    }
}
