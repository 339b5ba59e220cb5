package nz.telnevio.client.compat;

import com.sun.jna.Function;
import com.sun.jna.Memory;

import java.util.List;

/** A native Windows file-open dialog. */
final class Win32FileDialog {

    /**
     * Bits for the Flags field written at offset 96.
     */
    private static final int OFN_NOCHANGEDIR = 0x0000_0008;
    private static final int OFN_PATHMUSTEXIST = 0x0000_0800;
    private static final int OFN_FILEMUSTEXIST = 0x0000_1000;
    private static final int OFN_EXPLORER = 0x0008_0000;

    /**
     * Counted in UTF-16 characters; the buffer is twice this in bytes.
     */
    private static final int MAX_PATH_CHARS = 4096;

    private Win32FileDialog() { }

    /** @return the chosen path, or null if the user backed out — or if
     *         there is no dialog to be shown (anywhere but Windows). */
    static String open(String title, List<String> extensions, String filterName) {
        String os = System.getProperty("os.name", "");
        // Returns null without touching native code on any other system.
        if (!os.startsWith("Windows")) return null;

        StringBuilder filter = new StringBuilder();
        if (!extensions.isEmpty()) {
            // For example, png and jpg become "*.png;*.jpg".
            String glob = String.join(";",
                    extensions.stream().map(e -> "*." + e).toList());
            // Each filter is a display name, a NUL, a pattern and a NUL. filterName falls back to
            // the pattern itself.
            filter.append(filterName != null ? filterName : glob).append('\0').append(glob).append('\0');
        }
        // "All files" always comes last. The extra NUL ends the list.
        filter.append("All files").append('\0').append("*.*").append('\0').append('\0');

        Memory filterBuf = wide(filter.toString());
        Memory titleBuf = wide(title + "\0");
        Memory fileBuf = new Memory(MAX_PATH_CHARS * 2L);
        // Zeroed, so the dialog starts with no file name filled in.
        fileBuf.clear();

        // OPENFILENAMEW, written out by hand: 152 bytes on x64, with
        // the fields that matter at their documented offsets.
        Memory ofn = new Memory(152);
        // Zeroing leaves every field not set below null or 0.
        ofn.clear();
        ofn.setInt(0, 152);                    // lStructSize
        ofn.setPointer(24, filterBuf);         // lpstrFilter
        ofn.setInt(44, 1);                     // nFilterIndex
        ofn.setPointer(48, fileBuf);           // lpstrFile
        ofn.setInt(56, MAX_PATH_CHARS);        // nMaxFile
        ofn.setPointer(88, titleBuf);          // lpstrTitle
        ofn.setInt(96, OFN_NOCHANGEDIR | OFN_PATHMUSTEXIST | OFN_FILEMUSTEXIST | OFN_EXPLORER);

        Function getOpen = Function.getFunction("comdlg32", "GetOpenFileNameW");
        // Zero on cancel or on error; both give null.
        int ok = getOpen.invokeInt(new Object[] { ofn });
        if (ok == 0) return null;

        // Reads up to the first NUL.
        return fileBuf.getWideString(0);
    }

    /** A NUL-terminated wide-character buffer, as the wide entry point
     *  wants its strings given. */
    private static Memory wide(String s) {
        // One char more than the string, so "ab" takes 6 bytes. The last two are the terminator
        // left zero by clear.
        Memory m = new Memory((s.length() + 1) * 2L);
        m.clear();
        for (int i = 0; i < s.length(); i++) m.setChar(i * 2L, s.charAt(i));
        return m;
    }
}
