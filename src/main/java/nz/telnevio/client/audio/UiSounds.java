package nz.telnevio.client.audio;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import nz.telnevio.client.modules.client.MenuModule;

// Menu feedback sounds. Each fires through the client's sound manager as a UI sound, scaled by
// the menu's sound volume (MenuModule.soundVolume()); a volume of zero mutes them all.
public final class UiSounds {
    // At most one slider tick per this many nanos, so a held drag never drones.
    private static final long TICK_GAP_NANOS = 28_000_000L;

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();
    // Per-family throttles: a fast hover sweep or rapid taps coalesce instead of buzzing.
    private static long lastTick, lastTap, lastHover;

    private UiSounds() {
    }

    // A button click, throttled so rapid presses stay an even ticking.
    public static void tap() {
        long now = System.nanoTime();
        if (now - lastTap < 40_000_000L) {
            return;
        }
        lastTap = now;
        play("ui.tap", 0.7f, 0.97f + (float) Math.random() * 0.06f);
    }

    // A switch flipping on or off.
    public static void toggle(boolean on) {
        lastTap = System.nanoTime();
        play(on ? "ui.on" : "ui.off", 0.6f, 1.0f);
    }

    // A slider tick, throttled so a held drag ticks at a steady cadence.
    public static void slider(double t) {
        long now = System.nanoTime();
        if (now - lastTick < TICK_GAP_NANOS) {
            return;
        }
        lastTick = now;
        // A small pitch climb with the value: the tick tells you which way you are dragging.
        play("ui.tick", 0.45f, (float) (0.8 + 0.6 * Math.max(0, Math.min(1, t))));
    }

    // A soft tick, sharing the tap throttle.
    public static void soft() {
        long now = System.nanoTime();
        if (now - lastTap < 40_000_000L) {
            return;
        }
        lastTap = now;
        play("ui.soft", 0.6f, 0.98f + (float) Math.random() * 0.04f);
    }

    // A faint rollover tap, much quieter than a press and limited to one per ~25ms.
    public static void hover() {
        long now = System.nanoTime();
        if (now - lastHover < 25_000_000L) {
            return;
        }
        lastHover = now;
        play("ui.hover", 0.28f, 0.96f + (float) Math.random() * 0.08f);
    }

    // A panel opening or closing.
    public static void panel(boolean open) {
        lastTap = System.nanoTime();
        play(open ? "ui.open" : "ui.close", 0.45f, 1.0f);
    }

    // A plucked note on a five-step scale; an index past the scale plays an octave up.
    public static void note(int note) {
        float[] scale = {1.0f, 1.125f, 1.25f, 1.5f, 1.6666666f};
        // floorMod wraps negative indices onto the scale, but only indices of 5 and above get the
        // octave. Any index of 5 or more plays exactly one octave up. The top pitch is
        // 1.6667*2*0.6 = 2.0.
        int degree = Math.floorMod(note, scale.length);
        float octave = note >= scale.length ? 2f : 1f;
        play("ui.pluck", 0.4f, scale[degree] * octave * 0.6f);
    }

    private static void play(String id, float volume, float pitch) {
        float vol = MenuModule.soundVolume();
        if (vol <= 0f) {
            return; // muted: play nothing
        }
        Minecraft mc = Minecraft.getInstance();
        // The sound manager also exists with no world loaded, so the menu can play sounds then.
        if (mc == null || mc.getSoundManager() == null) {
            return;
        }
        // Each id is turned into a SoundEvent in the templenz namespace once and then reused.
        SoundEvent event = EVENTS.computeIfAbsent(id, s ->
                SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("templenz", s)));
        // Pitch is held to 0.5..2, so for example the slider's 1.4 passes through unchanged.
        float pitchClamped = Math.max(0.5f, Math.min(2f, pitch));
        // The menu volume is scaled by 1.6 and capped at full gain.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                event, pitchClamped, Math.min(1f, volume * vol * 1.6f)));
    }
}
