/*
 * Plays a sound for each hit and kill that HitConfirm reports, picking from bundled presets, the
 * experience-orb pickup, or a user file decoded to PCM. reload decodes the file on a daemon
 * thread, triggered by enabling and by changes to the file setting. The volatile fields custom,
 * customError, loading and loadedPath carry the result back. loadedPath also marks which decode is
 * current, so a superseded one is discarded. play builds the pitch from the base setting, the kill
 * mode, random variation and the combo count, then routes to the sound manager or SoundOut. The
 * editor screen reads and writes the trim through the public accessors.
 */
package nz.telnevio.client.modules.render;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.audio.AudioFiles;
import nz.telnevio.client.audio.Pcm;
import nz.telnevio.client.audio.SoundOut;
import nz.telnevio.client.gui.HitSoundEditor;
import nz.telnevio.client.util.FilePicker;
import nz.telnevio.client.util.HitConfirm;
import nz.telnevio.module.Category;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Plays a sound when the player's hit lands and when the target dies, with your own MP3 or OGG.
 *
 * <p>Hits and kills are reported by {@link HitConfirm}.</p>
 */
public final class HitSounds extends nz.telnevio.module.Module {
    /**
     * CUSTOM and ORB are mode names matched in play; each PRESETS name resolves to the sound id
     * templenz:hit.<lowercased name>.
     */
    private static final String CUSTOM = "Custom";
    private static final String ORB = "Orb";
    private static final List<String> PRESETS = List.of("Pop", "Punch", "Crit", "Tick", "Thud",
            "Snap", "Crunch", "Coin", "Ding", "Bubble");

    private final ModeSetting sound;
    private final FileSetting file;
    private final NumberSetting trimStart;
    private final NumberSetting trimLength;
    private final NumberSetting volume;
    private final NumberSetting pitch;
    private final NumberSetting variation;
    private final BoolSetting combo;
    private final ModeSetting killSound;

    /** The decoded custom hit sound, or null until a file loads. */
    private volatile Pcm custom;
    /**
     * Message of the last failed decode, cleared on success or when no file is chosen; it can
     * itself be null if the exception had no message.
     */
    private volatile String customError;

    /** True while a file is being decoded off the client thread. */
    private volatile boolean loading;

    /** The file the decoded sound came from, so a redundant reload is skipped. */
    private volatile Path loadedPath;

    /** Consecutive hits, for combo pitch. */
    private int comboCount;

    /** When the last hit landed, to reset the combo. */
    private long lastHit;

    public HitSounds() {
        super("Hit Sounds", Category.COSMETICS,
                "Plays a sound when a hit lands and when the target dies. Use a built-in sound or your own MP3, trimmed to the part you want.");
        // Copied into a mutable list because List.of cannot take additions; the order is presets,
        // then Orb, then Custom.
        List<String> options = new ArrayList<>(PRESETS);
        options.add(ORB);
        options.add(CUSTOM);
        sound = add(new ModeSetting("Sound", options, "Pop")
                .describe("Sound for a landed hit. Orb is Minecraft's experience pickup sound. Custom plays your own file."));
        file = add(new FileSetting("Sound file", List.of("mp3", "ogg", "wav"))
                .describe("Your own MP3, OGG or WAV file. Only the first 30 seconds are loaded; trim it to the part you want.")
                .visibleWhen(() -> sound.is(CUSTOM)));
        // The label reflects decode state. The click is deferred to the client thread: it opens
        // the editor once a sound is decoded, or opens the file picker only while no file is set.
        // A chosen file that is still loading or failed does nothing.
        add(new ActionSetting("Trim", () -> custom == null ? (loading ? "Loading…" : "Choose a file first") : "Open editor", () -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> {
                if (custom != null)
                    client.gui.setScreen(new HitSoundEditor(client.gui.screen(), this));
                else if (file.isDefault())
                    FilePicker.choose(file);
            });
        }).describe("Opens the trim editor. Drag the handles on the waveform to choose which part plays.")
                .visibleWhen(() -> sound.is(CUSTOM)));
        trimStart = add(new NumberSetting("Trim start", 0, 0, 30, 0.01, " s")
                .describe("Start point in your file.")
                .visibleWhen(() -> sound.is(CUSTOM)));
        trimLength = add(new NumberSetting("Trim length", 0.4, 0.03, 5, 0.01, " s")
                .describe("How much of the file plays from the start point.")
                .visibleWhen(() -> sound.is(CUSTOM)));
        group();
        volume = add(new NumberSetting("Volume", 70, 5, 150, 5, "%")
                .describe("Volume, relative to Minecraft's master volume."));
        pitch = add(new NumberSetting("Pitch", 100, 50, 200, 5, "%")
                .describe("Raises or lowers the pitch."));
        variation = add(new NumberSetting("Pitch variation", 6, 0, 25, 1, "%")
                .describe("Varies the pitch slightly each hit so rapid hits sound less repetitive."));
        combo = add(new BoolSetting("Combo pitch", false)
                .describe("Each hit in a quick combo plays slightly higher than the last. Resets after 1.5 seconds."));
        // Kill modes are the three special entries, then presets and Orb; Custom is absent, so a
        // kill plays the file only through Same or Same, lower.
        List<String> kill = new ArrayList<>(List.of("Same, lower", "Same", "Off"));
        kill.addAll(PRESETS);
        kill.add(ORB);
        killSound = add(new ModeSetting("Kill sound", kill, "Same, lower")
                .describe("Sound when your target dies. Same, lower plays your hit sound at a lower pitch."));
        add(new ActionSetting("Preview", "Play", () -> play(false)).describe("Plays the current hit sound."));
        // Any change to the chosen file starts a new decode.
        file.addListener(this::reload);
        HitConfirm.listen(new HitConfirm.Listener() {
            @Override
            public void hit(LivingEntity entity, Vec3 at) {
                // The listener stays registered for the module's lifetime, so hits are ignored
                // here while disabled.
                if (!isEnabled())
                    return;
                long now = System.currentTimeMillis();
                // Hits within 1500 ms of the previous one raise the count, capped at 8; a slower
                // hit resets it to 0.
                comboCount = now - lastHit < 1500 ? Math.min(comboCount + 1, 8) : 0;
                lastHit = now;
                play(false);
            }

            @Override
            public void kill(Entity entity, int points, Vec3 at) {
                if (!isEnabled())
                    return;
                // A kill restarts combo counting from zero.
                comboCount = 0;
                play(true);
            }
        });
    }

    @Override
    protected void onEnable() {
        // If the same file is already decoded, reload returns without decoding again.
        reload();
    }

    /** Decodes the chosen file off the client thread. */
    private void reload() {
        Path path = FilePicker.path(file);
        // No file chosen: all decode state is cleared, so Custom mode plays nothing.
        if (path == null) {
            custom = null;
            customError = null;
            loadedPath = null;
            loading = false;
            return;
        }
        // Only a successful decode of the same path is skipped; after a failure, custom is null
        // and the file is retried.
        if (path.equals(loadedPath) && custom != null)
            return;
        // Set before the worker starts, so a later reload with another path makes this worker's
        // checks fail and its result is dropped.
        loadedPath = path;
        loading = true;
        Thread worker = new Thread(() -> {
            try {
                Pcm decoded = AudioFiles.load(path);
                // A newer choice replaced this file while it decoded, so this result is dropped.
                if (!path.equals(loadedPath))
                    return;
                custom = decoded;
                customError = null;
                Minecraft.getInstance().execute(() -> {
                    /* A trim start past the end of a short file would play nothing, so bring it back. */
                    if (trimStart.get() >= decoded.seconds())
                        trimStart.set(0.0);
                });
            } catch (Exception failure) {
                if (!path.equals(loadedPath))
                    return;
                custom = null;
                customError = failure.getMessage();
                Minecraft.getInstance().execute(() -> {
                    if (TempleNzClient.notifications() != null)
                        TempleNzClient.notifications().info("Hit sound",
                                "Could not read " + path.getFileName() + ": " + failure.getMessage());
                });
            } finally {
                // loading is cleared on both success and failure, so the Trim label stops saying
                // Loading. A replaced load leaves the flag to the newer one.
                if (path.equals(loadedPath))
                    loading = false;
            }
        }, "Temple hit sound loader");
        // A daemon thread does not keep the JVM alive if a decode is still running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** The decoded sound, for the editor. */
    public Pcm customSound() { return custom; }

    /** Why the file could not be used, or null. */
    public String customError() { return customError; }

    /** The sound file setting, for the editor. */
    public FileSetting fileSetting() { return file; }

    /** The chosen file's name, for the editor. */
    public String fileName() { return file.fileName(); }

    public double trimStart() { return trimStart.get(); }
    public double trimLength() { return trimLength.get(); }
    public double maxTrimLength() { return trimLength.max(); }
    /**
     * The start is only floored at 0, while the length is clamped to the setting's range;
     * setTrim(-1, 7) stores start 0 and length 5.
     */
    public void setTrim(double start, double length) {
        trimStart.set(Math.max(0, start));
        trimLength.set(Math.max(trimLength.min(), Math.min(trimLength.max(), length)));
    }

    /** Plays the trimmed section once, for checking a selection. */
    public SoundOut.Voice previewTrim() {
        // Reads the volatile field once, so a concurrent reload cannot null it between the check
        // and the play call.
        Pcm sound = custom;
        if (sound == null)
            return null;
        return SoundOut.play(sound, trimStart.get(), trimStart.get() + trimLength.get(),
                volume.getFloat() / 100f, pitch.getFloat() / 100f);
    }

    private void play(boolean kill) {
        String mode = sound.get();
        float pitchValue = pitch.getFloat() / 100f;
        if (kill) {
            switch (killSound.get()) {
                case "Off" -> {
                    return;
                }
                case "Same" -> {
                }
                // At a pitch of 100%, the kill plays at 0.72 before variation.
                case "Same, lower" -> pitchValue *= 0.72f;
                // The remaining kill modes are preset names or Orb, which replace the hit sound.
                default -> mode = killSound.get();
            }
        }
        float spread = variation.getFloat() / 100f;
        // Scales pitch by a random factor in [1 - spread, 1 + spread); a 6% variation gives 0.94
        // to 1.06.
        pitchValue *= 1f + (ThreadLocalRandom.current().nextFloat() * 2 - 1) * spread;
        if (combo.get() && !kill)
            pitchValue *= 1f + comboCount * 0.05f;
        float gain = volume.getFloat() / 100f;
        if (ORB.equals(mode)) {
            // Orb plays at 1.6 times the pitch, clamped to 0.5–2, at 60% of the gain capped at 1;
            // a 70% volume gives 0.42.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP,
                    Math.max(0.5f, Math.min(2f, 1.6f * pitchValue)), Math.min(1f, gain * 0.6f)));
            return;
        }
        // With no decoded file, nothing plays.
        if (CUSTOM.equals(mode)) {
            Pcm sound = custom;
            if (sound != null)
                SoundOut.play(sound, trimStart.get(), trimStart.get() + trimLength.get(), gain, pitchValue);
            return;
        }
        // A fresh variable-range event is built on each call; the volume is 85% of the gain capped
        // at 1, so 150% gives 1.275, capped to 1.
        if (PRESETS.contains(mode)) {
            SoundEvent event = SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("templenz", "hit." + mode.toLowerCase(Locale.ROOT)));
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event,
                    Math.max(0.5f, Math.min(2f, pitchValue)), Math.min(1f, gain * 0.85f)));
        }
    }
}
