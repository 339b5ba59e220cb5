package nz.telnevio.client.audio;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The client-sound engine. A daemon thread mixes every playing voice into one 44.1kHz stereo
// line, so overlapping voices sum instead of queueing; each voice is resampled on the fly from
// its own rate. After a minute with nothing playing the line is closed until the next sound.
public final class SoundOut {
    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/audio");

    private static final int RATE = 44100;
    private static final int CHUNK = 128;
    private static final int LINE_FRAMES = 1024;
    // After this long with nothing left to play, the line is shut down.
    private static final long IDLE_CLOSE_NANOS = 60_000_000_000L;

    // The line is never filled more than this many frames ahead, keeping latency low.
    private static final int AHEAD_FRAMES = 384;

    // More overlapping voices than this and the oldest is dropped.
    private static final int MAX_VOICES = 24;

    /** One overlapping playback of a clip. */
    public static final class Voice {
        private final float[] s; // mono -1..1
        private final double start;
        private final double end;   // slice bounds, in source frames
        private final double step;  // source frames per output frame (pitch)
        private final float gain;
        /**
         * pos is advanced by the mixer thread and read by progress() and playing() on other
         * threads.
         */
        private volatile double pos; // next source frame to read
        private volatile boolean stopped;

        private Voice(Pcm pcm, double fromSec, double toSec, float gain, float pitch) {
            this.s = pcm.samples();
            // Both bounds are clamped into the sample array, and end is at least one frame past
            // start. A reversed range therefore still plays a single frame.
            this.start = Math.max(0, Math.min(s.length - 1, fromSec * pcm.rate()));
            this.end = Math.max(start + 1, Math.min(s.length - 1, toSec * pcm.rate()));
            // For example, a 22050Hz clip at pitch 1 gives 0.5. Pitch is clamped to 0.25..4.
            this.step = (pcm.rate() / (double) RATE) * Math.max(0.25f, Math.min(4f, pitch));
            this.gain = gain;
            this.pos = start;
        }

        // 0..1 through the trimmed slice.
        public double progress() {
            return (pos - start) / Math.max(1, end - start);
        }

        public boolean playing() {
            return !stopped && pos < end;
        }

        public void stop() {
            this.stopped = true;
        }
    }

    private static final List<Voice> VOICES = new CopyOnWriteArrayList<>();
    private static final Object WAKE = new Object();
    private static Thread thread;
    private static boolean broken;

    private SoundOut() {
    }

    public static Voice play(Pcm pcm, float gain, float pitch) {
        return play(pcm, 0, pcm == null ? 0 : pcm.seconds(), gain, pitch);
    }

    public static Voice play(Pcm pcm, double fromSec, double toSec, float gain, float pitch) {
        if (pcm == null || pcm.samples().length < 2 || broken) {
            return null;
        }
        float master = 1f;
        try {
            // The master volume is read once, when the voice starts. Changing it later does not
            // affect a voice that is already playing.
            master = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER);
        } catch (RuntimeException ignored) {
            // Too early to ask — full level beats silence.
        }
        float g = Math.max(0, gain) * master;
        // Asked for inaudibly quiet: nothing plays.
        if (g <= 0.0005f) {
            return null;
        }
        Voice voice = new Voice(pcm, fromSec, toSec, g, pitch);
        // Index 0 is the oldest voice, and it is dropped even if it is still playing.
        if (VOICES.size() >= MAX_VOICES) {
            VOICES.remove(0);
        }
        VOICES.add(voice);
        start();
        return voice;
    }

    // Why nothing is audible, for the menu's test button.
    public static String status() {
        return broken ? "broken"
                : VOICES.isEmpty() ? "idle" : VOICES.size() + " playing";
    }

    public static void stopAll() {
        for (Voice voice : VOICES) {
            voice.stop();
        }
    }

    /**
     * This is synchronized so that concurrent calls cannot start two mixer threads. The notify
     * wakes a mixer that is waiting on an empty list.
     */
    private static synchronized void start() {
        if (thread == null || !thread.isAlive()) {
            // High priority so the mixer refills the line promptly.
            thread = new Thread(SoundOut::run, "Temple.nz audio");
            thread.setDaemon(true);
            thread.setPriority(9);
            thread.start();
        }
        synchronized (WAKE) {
            WAKE.notifyAll();
        }
    }

    private static void run() {
        AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
        float[] mix = new float[CHUNK * 2];
        byte[] out = new byte[CHUNK * 2 * 2];
        SourceDataLine line = null;
        long lastPlayed = System.nanoTime();
        try {
            while (true) {
                if (VOICES.isEmpty()) {
                    // The line is closed only after a full minute with no voices.
                    if (line != null && System.nanoTime() - lastPlayed > IDLE_CLOSE_NANOS) {
                        line.drain();
                        line.close();
                        line = null;
                    }
                    synchronized (WAKE) {
                        // The list is rechecked under the lock so a play() between the outer check
                        // and wait() is not slept through. With the line open, the wait is timed
                        // so the idle timer is re-evaluated. With the line closed, it waits until
                        // notified.
                        if (VOICES.isEmpty()) {
                            WAKE.wait(line == null ? 0 : 250);
                        }
                    }
                    continue;
                }

                if (line == null) {
                    line = AudioSystem.getSourceDataLine(format);
                    // Buffer size is in bytes at 4 bytes per stereo 16-bit frame: 1024 frames, or
                    // 4096 bytes.
                    line.open(format, LINE_FRAMES * 4);
                    line.start();
                }

                // Wait on the measured fill rather than on write() blocking, so the line is
                // never filled past AHEAD_FRAMES whatever the driver does.
                while (line.getBufferSize() - line.available() > AHEAD_FRAMES * 4) {
                    LockSupport.parkNanos(400_000);
                }

                Arrays.fill(mix, 0f);
                for (Voice voice : VOICES) {
                    if (!voice.playing()) {
                        // Removing while iterating is allowed on a CopyOnWriteArrayList; the loop
                        // walks a snapshot.
                        VOICES.remove(voice);
                        continue;
                    }
                    mixVoice(voice, mix);
                }

                for (int i = 0; i < mix.length; i++) {
                    // Soft-limit instead of hard clipping when voices stack up.
                    float x = mix[i];
                    // For example, a sum of 1.0 becomes about 0.74, and 2.0 becomes about 1.18,
                    // which the clamp then holds at 1.
                    float y = Math.max(-1f, Math.min(1f, x / (1f + Math.abs(x) * 0.35f)));
                    int v = Math.round(y * 32767f);
                    // The low byte goes first, matching the little-endian line format.
                    out[i * 2] = (byte) v;
                    out[i * 2 + 1] = (byte) (v >> 8);
                }

                line.write(out, 0, out.length);
                lastPlayed = System.nanoTime();
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so the thread's interrupted state stays visible.
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError e) {
            // broken is never reset, so every later play() returns null.
            broken = true;
            VOICES.clear();
            LOGGER.warn("Client sounds disabled: no audio output ({})", e.toString());
        } finally {
            if (line != null) {
                line.close();
            }
        }
    }

    // Adds one voice into the mix buffer, linearly interpolating between source frames.
    // Fades in/out over a few ms so a slice never clicks.
    private static void mixVoice(Voice v, float[] mix) {
        float[] s = v.s;
        double pos = v.pos;
        // The fade is 220 output frames (about 5ms) expressed in source frames. It is capped at a
        // quarter of the slice so short slices still reach full level.
        double fade = Math.max(1, Math.min(220 * v.step, (v.end - v.start) / 4.0));
        for (int f = 0; f < CHUNK && pos < v.end; f++, pos += v.step) {
            int i = (int) pos;
            double frac = pos - i;
            float a = s[i];
            float b = s[Math.min(s.length - 1, i + 1)];
            float sample = (float) (a + (b - a) * frac);
            // The +0.02 keeps the very first frame from being exactly silent.
            double env = Math.min(1, Math.min((pos - v.start) / fade + 0.02, (v.end - pos) / fade));
            float out = sample * v.gain * (float) env;
            mix[f * 2] += out;
            mix[f * 2 + 1] += out;
        }
        // Position is written back once per chunk, so progress() moves in steps of up to 128
        // output frames.
        v.pos = pos;
    }
}
