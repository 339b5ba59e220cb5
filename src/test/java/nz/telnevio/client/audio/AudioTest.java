/*
 * Checks hit sound files. AudioFiles.load decodes OGG, MP3 and WAV into mono Pcm at each file's
 * own sample rate and gives plain messages for unreadable or empty files. SoundOut does not play
 * at zero master volume. HitSoundEditor trims the loaded sound when its end handle is dragged. The
 * OGG is a test resource copied into each test's temporary directory.
 */
package nz.telnevio.client.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.client.TestClient;
import nz.telnevio.client.gui.HitSoundEditor;
import nz.telnevio.client.modules.render.HitSounds;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.standin.HostExample;

/** Hit sound files decoded and trimmed in the editor; the OGG is half a second of a 440 Hz tone at 8 kHz, made with oggenc. */
class AudioTest {
    @TempDir
    Path dir;

    /**
     * Copying the resource into the temporary directory gives the module a real file path to read,
     * as a user's file would.
     */
    private Path ogg() throws Exception {
        Path file = dir.resolve("hit.ogg");
        Files.copy(Path.of(AudioTest.class.getResource("hit.ogg").toURI()), file);
        return file;
    }

    @Test
    void theEditorTrimsTheChosenSoundByDraggingItsEndHandle() throws Exception {
        Minecraft mc = TestClient.start();
        ModuleManager modules = new ModuleManager(new EventBus());
        HitSounds sounds = modules.register(new HitSounds());
        sounds.setEnabled(true);
        sounds.setting("Sound").trySet("Custom");
        sounds.fileSetting().set(ogg().toString());
        // The custom sound is ready only some time after the path is set, so the test polls up to
        // 200 times at 10 ms, about two seconds, until customSound is non-null.
        for (int i = 0; i < 200 && sounds.customSound() == null; i++) Thread.sleep(10);
        assertEquals(0.5, sounds.customSound().seconds(), 0.01);
        assertEquals(8000, sounds.customSound().rate());

        ((ActionSetting) sounds.setting("Trim")).press();
        // The Trim press does not open the editor on its own; the screen is there only after a
        // tick, which is why the cast comes after it.
        HostExample.tick(mc);
        HitSoundEditor editor = (HitSoundEditor) mc.gui.screen();
        // The panel (620 x 300) is centred; its waveform starts 16 + 6 px in and shows the 0.5 s file over 576 px.
        float scale = UiScale.factor() * 1.25f;
        float left = (editor.width / scale - 620) / 2 + 22, middle = (editor.height / scale - 300) / 2 + 115;
        // A worked example: end lies 0.4 / 0.5 × 576 = 460.8 units past the waveform's left edge,
        // which is 0.4 s, and to lies 288 units past it, which is 0.25 s.
        float end = left + 0.4f / 0.5f * 576, to = left + 0.25f / 0.5f * 576;
        editor.mouseClicked(click(end * scale, middle * scale), false);
        editor.mouseDragged(click(to * scale, middle * scale), 0, 0);
        editor.mouseReleased(click(to * scale, middle * scale));
        // After the drag from 0.4 s to 0.25 s the start stays at 0 and the length becomes 0.25 s.
        assertEquals(0, sounds.trimStart(), 1e-9);
        assertEquals(0.25, sounds.trimLength(), 0.01);
        mc.gui.setScreen(null);
    }

    private static MouseButtonEvent click(double x, double y) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
    }

    @Test
    void mp3AndWavDecodeToMonoAtTheirOwnRate() throws Exception {
        // Ten silent MPEG-1 layer III frames, 44.1 kHz mono at 128 kbps: 1152 samples each.
        byte[] mp3 = new byte[417 * 10];
        // Only the four header bytes at the start of each 417-byte frame are set, and the frame
        // bodies stay zero.
        for (int f = 0; f < 10; f++) {
            mp3[f * 417] = (byte) 0xFF;
            mp3[f * 417 + 1] = (byte) 0xFB;
            mp3[f * 417 + 2] = (byte) 0x90;
            mp3[f * 417 + 3] = (byte) 0xC4;
        }
        Path file = dir.resolve("silence.MP3");
        Files.write(file, mp3);
        Pcm decoded = AudioFiles.load(file);
        assertEquals(44100, decoded.rate());
        // The decoded length may differ from 10 × 1152 = 11520 samples by up to one frame.
        assertEquals(10 * 1152, decoded.samples().length, 1152);

        // A stereo WAV whose channels cancel out mixes down to silence.
        byte[] frames = new byte[4 * 100];
        for (int i = 0; i < 100; i++) {
            frames[i * 4 + 1] = 0x40;
            frames[i * 4 + 3] = (byte) 0xC0;
        }
        Path wav = dir.resolve("hit.wav");
        AudioFormat stereo = new AudioFormat(22050, 16, 2, true, false);
        // The stream length is given in frames, so 100 here covers all 400 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), stereo, 100), AudioFileFormat.Type.WAVE, wav.toFile());
        Pcm mixed = AudioFiles.load(wav);
        assertEquals(22050, mixed.rate());
        assertEquals(100, mixed.samples().length);
        // peaks with one bucket covers the whole clip, and the cancelled mix gives a peak of
        // exactly 0.
        assertEquals(0f, mixed.peaks(1)[0]);
    }

    @Test
    void unreadableFilesSayWhy() throws Exception {
        Path fake = dir.resolve("fake.ogg");
        Files.writeString(fake, "not a sound");
        // Text that is not Ogg data is rejected with this message rather than a decoder exception.
        assertEquals("Not a readable OGG Vorbis file", assertThrows(IOException.class, () -> AudioFiles.load(fake)).getMessage());
        Path empty = dir.resolve("empty.wav");
        AudioFormat mono = new AudioFormat(8000, 16, 1, true, false);
        // A well-formed WAV holding a single zero-valued sample still counts as having no sound.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2]), mono, 1), AudioFileFormat.Type.WAVE, empty.toFile());
        assertEquals("The file has no sound in it", assertThrows(IOException.class, () -> AudioFiles.load(empty)).getMessage());
    }

    @Test
    void inaudiblyQuietSoundsAreNotPlayed() throws Exception {
        Pcm tone = AudioFiles.load(ogg());
        Minecraft.getInstance().options.setSoundSourceVolume(net.minecraft.sounds.SoundSource.MASTER, 0f);
        // With the master volume at 0, play returns null instead of starting the sound.
        assertNull(SoundOut.play(tone, 1f, 1f), "played with the master volume off");
    }
}
