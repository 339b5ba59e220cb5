package nz.telnevio.client.util;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.compat.Platform;
import nz.telnevio.setting.FileSetting;

/** Opens the OS file dialog for a {@link FileSetting} on a background daemon thread, so the game keeps
 *  ticking while it is open. On a non-cancelled pick it writes the picked path into the setting on the client
 *  thread; a cancelled dialog changes nothing. One dialog at a time, app-wide. */
public final class FilePicker {

    private static final AtomicBoolean OPEN = new AtomicBoolean();

    private FilePicker() {}

    /** The picked path as a {@link Path}, or null when unset / unusable. */
    public static Path path(FileSetting setting) {
        if (setting == null || setting.isDefault()) return null;
        try { return Path.of(setting.get()); } catch (RuntimeException bad) { return null; }
    }

    /** Whether a dialog is currently open. */
    public static boolean isOpen() {
        return OPEN.get();
    }

    /** Opens the dialog for {@code setting} and stores the result. No-op while another is open. */
    public static void choose(FileSetting setting) {
        if (!OPEN.compareAndSet(false, true)) return;
        Thread dialog = new Thread(() -> {
            String picked = null;
            try {
                picked = open("Choose " + setting.name().toLowerCase(), setting.extensions());
            } catch (Throwable worse) {
                // The dialog failed to open; treated like a cancel.
            } finally {
                OPEN.set(false);
            }
            if (picked == null || picked.isBlank()) return; // cancelled (or dismissed) — keep the current value
            final String chosen = picked;
            Minecraft.getInstance().execute(() -> setting.set(chosen));
        }, "Temple file picker");
        dialog.setDaemon(true);
        dialog.start();
    }

    /** Shows the platform dialog, filtered to {@code extensions} when any are given; null on cancel. */
    private static String open(String title, List<String> extensions) {
        return Platform.openFileDialog(title, extensions,
                extensions.isEmpty() ? null : "Images (" + String.join(", ", extensions) + ")");
    }
}
