package nz.telnevio.client.audio;

import fr.delthas.javamp3.Sound;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libc.LibCStdlib;

// Decodes a user-picked audio file into mono PCM: MP3 through javamp3, OGG Vorbis through
// stb_vorbis, anything else through javax.sound. Only the first MAX_SECONDS are kept, and the
// last decode is cached.
public final class AudioFiles {
    // Longest slice that is decoded.
    public static final double MAX_SECONDS = 30.0;
    // Hard cap on the file size, so an accidental huge pick can't stall the client.
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    // The last decode, keyed by the file's path and stamp so loading the same file again does
    // not decode it again.
    private static Path cachedPath;
    private static long cachedStamp;
    private static Pcm cached;

    private AudioFiles() {
    }

    // Decodes the file to mono PCM, or throws an IOException saying why it cannot.
    public static synchronized Pcm load(Path path) throws IOException {
        // The cache key folds the modification time and the size together, so rewriting the same
        // path normally misses the cache.
        long stamp = Files.getLastModifiedTime(path).toMillis() ^ Files.size(path);
        if (path.equals(cachedPath) && stamp == cachedStamp && cached != null) {
            return cached;
        }
        // The size cap is checked only on a cache miss.
        if (Files.size(path) > MAX_BYTES) {
            throw new IOException("That file is over 64 MB");
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // The decoder is picked by the extension alone, ignoring case. A misnamed file fails
        // inside the chosen decoder.
        Pcm decoded = name.endsWith(".mp3") ? mp3(path) : name.endsWith(".ogg") ? ogg(path) : sampled(path);
        // The cache is only replaced after a successful decode. A throwing decode keeps the
        // previous entry.
        cachedPath = path;
        cachedStamp = stamp;
        cached = decoded;
        return decoded;
    }

    // The MP3 decoder works frame by frame; only the kept slice is read, so a long MP3 is not
    // buffered whole.
    private static Pcm mp3(Path path) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path));
                Sound sound = new Sound(in)) {
            int rate = sound.getSamplingFrequency();
            int channels = sound.isStereo() ? 2 : 1;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            // The limit is in bytes of 16-bit PCM. For 44100Hz stereo that is 30*44100*2*2 =
            // 5,292,000. The loop checks before each read, so the result can overrun by up to one
            // chunk.
            long limit = (long) (MAX_SECONDS * rate * channels * 2);
            int read;
            while (pcm.size() < limit && (read = sound.read(chunk)) > 0) {
                pcm.write(chunk, 0, read);
            }
            return fromPcm16(pcm.toByteArray(), channels, rate, false);
        } catch (RuntimeException e) {
            // A corrupt file can throw instead of ending the stream cleanly.
            throw new IOException("Not a readable MP3", e);
        }
    }

    private static Pcm ogg(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        // stb_vorbis needs a direct buffer. The outer finally frees it even when the decode fails.
        ByteBuffer buf = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            buf.put(bytes).flip();
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer rate = stack.mallocInt(1);
            // The whole file is decoded and then trimmed. The returned buffer comes from stb's
            // malloc, so it is released with libc free, not memFree.
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(buf, channels, rate);
            if (pcm == null) {
                throw new IOException("Not a readable OGG Vorbis file");
            }
            try {
                // At least one channel, so the divisions below never divide by zero.
                int ch = Math.max(1, channels.get(0));
                // This is counted in frames. A 60s 48kHz stereo file has 2,880,000 frames and is
                // cut to 1,440,000.
                int total = (int) Math.min(pcm.remaining() / ch, (long) (MAX_SECONDS * rate.get(0)));
                float[] mono = new float[total];
                for (int i = 0; i < total; i++) {
                    float acc = 0f;
                    for (int c = 0; c < ch; c++) {
                        acc += pcm.get(i * ch + c) / 32768f;
                    }
                    mono[i] = acc / ch;
                }
                return new Pcm(mono, rate.get(0));
            } finally {
                LibCStdlib.free(pcm);
            }
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    private static Pcm sampled(Path path) throws IOException {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(path.toFile())) {
            AudioFormat src = source.getFormat();
            // Convert to 16-bit signed little-endian, keeping the source channel count and
            // sample rate, so fromPcm16 reads one known layout.
            AudioFormat want = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            try (AudioInputStream converted = AudioSystem.getAudioInputStream(want, source)) {
                // The byte count is capped just below Integer.MAX_VALUE because readNBytes returns
                // a single array.
                byte[] pcm = converted.readNBytes((int) Math.min(Integer.MAX_VALUE - 16L,
                        (long) (MAX_SECONDS * want.getSampleRate()) * want.getChannels() * 2L));
                return fromPcm16(pcm, want.getChannels(), Math.round(want.getSampleRate()), false);
            }
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            // getAudioInputStream throws IllegalArgumentException when no conversion to the wanted
            // format exists.
            throw new IOException("Unsupported audio format (use MP3, OGG or WAV)", e);
        }
    }

    // Mixes interleaved signed 16-bit PCM down to a mono float array in -1..1.
    private static Pcm fromPcm16(byte[] bytes, int channels, int rate, boolean bigEndian) throws IOException {
        // A trailing partial frame is dropped. Fewer than two frames, or a non-positive rate, is
        // rejected.
        int frames = bytes.length / (2 * channels);
        if (frames < 2 || rate <= 0) {
            throw new IOException("The file has no sound in it");
        }
        float[] mono = new float[frames];
        for (int i = 0; i < frames; i++) {
            float acc = 0f;
            for (int c = 0; c < channels; c++) {
                int o = (i * channels + c) * 2;
                // The low byte is masked to 0..255 and the high byte keeps its sign. The bytes
                // 0x00,0x80 give -32768, which maps to -1.0.
                int lo = bytes[bigEndian ? o + 1 : o] & 0xFF;
                int hi = bytes[bigEndian ? o : o + 1];
                acc += (short) ((hi << 8) | lo) / 32768f;
            }
            mono[i] = acc / channels;
        }
        return new Pcm(mono, rate);
    }

}
