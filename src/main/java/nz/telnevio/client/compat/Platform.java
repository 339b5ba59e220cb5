package nz.telnevio.client.compat;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.Window;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDLVideo;

/** Talking to the operating system through the game's window. */
public final class Platform {

    private Platform() { }

    /** The Windows handle of the window, for the calls that want one
     *  to parent themselves under. */
    public static long hwnd(Window window) {
        // Gives 0 when the window has no such property, as on systems other than Windows.
        int properties = SDLVideo.SDL_GetWindowProperties(window.handle());
        return SDLProperties.SDL_GetPointerProperty(
                properties, "SDL.window.win32.hwnd", 0L);
    }

    public static void openUri(String uri) {
        // URI.create throws IllegalArgumentException on a malformed string.
        Blaze3D.openUri(URI.create(uri));
    }

    public static void openPath(Path path) {
        Blaze3D.openPath(path);
    }

    /**
     * Asks for one file's path.  On Windows, via the file dialog the
     * system provides.
     *
     * @return the path, or null if the dialog was cancelled or could
     *         not be shown.
     */
    public static String openFileDialog(String title, List<String> extensions, String filterName) {
        // Always null on systems other than Windows.
        return Win32FileDialog.open(title, extensions, filterName);
    }
}
