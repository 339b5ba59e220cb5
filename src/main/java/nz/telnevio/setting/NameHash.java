package nz.telnevio.setting;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** FNV-1a hashes of lower-cased names → compact hash ids: 24-bit (masked) or 16-bit (XOR-folded). */
public final class NameHash {
    private NameHash() {}
    public static int fnv(String name) {
        int hash = 0x811c9dc5;
        // Names are lower-cased first, so the hash ignores case. int overflow wraps, as the FNV-1a
        // multiply requires.
        for (byte b : name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (b & 0xff)) * 0x01000193;
        return hash;
    }
    public static int bits24(String name) { return fnv(name) & 0xFFFFFF; }
    /**
     * Folds the high half into the low half, so all 32 bits contribute to the 16-bit id.
     */
    public static int bits16(String name) { int h = fnv(name); return (h ^ (h >>> 16)) & 0xFFFF; }
}
