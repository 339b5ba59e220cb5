package nz.telnevio.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

/**
 * An ARGB colour, either fixed or following the theme.
 *
 * <p>A themed colour takes its RGB from the registered theme palette for its {@link #themeRole} and keeps its
 * own alpha, until it is set explicitly, which makes it custom.
 *
 * <p>Persisted as {@code "theme"} (still following the theme) or {@code "#AARRGGBB"} (fixed or custom).
 * {@link #isDefaultValue()} treats a themed colour as default while it isn't custom, and is the plain value
 * compare otherwise.
 */
public final class ColorSetting extends Setting<Integer> {

    // ─── Preset swatches (hex ARGB) ────────
    public static final int[] SWATCHES = {
            0xFFFF5A5A, 0xFFFFB340, 0xFFFFD60A, 0xFF34C759, // red, orange, yellow, green
            0xFF5AC8FA, 0xFFAF52DE, 0xFFFFFFFF              // blue, purple, white
    };

    private static final String THEME = "theme"; // JSON/console tag for "follow the theme"

    /**
     * Which theme colour this follows: {@code 0} = none (fixed), {@code 1} = the primary theme colour,
     * {@code 2} = the secondary theme colour.
     */
    private int themeRole;

    /**
     * Theme-palette lookup that resolves a {@link #themeRole} to its live colour. {@code null} falls back
     * to {@link #value}.
     */
    private static IntUnaryOperator palette;

    /** Set once a themed colour has been given an explicit value; it then stops following the theme. */
    private boolean custom;

    // Default RGB values that mark a colour as themed (role 1 and role 2).
    private static final int GOLD        = 0xE9B949;
    /**
     * Only the RGB part is compared, so a default with any alpha and one of these RGBs is themed.
     */
    private static final int GOLD_LIGHT  = 0xFFE3A1;

    public ColorSetting(String name, int defaultARGB) {
        super(name, defaultARGB);
        int rgb = defaultARGB & 0xFFFFFF;
        // The role is inferred from the default: 0x80E9B949 gives role 1 and 0xFFFFFFFF gives 0. A
        // later fixed() or themed() call overrides it.
        themeRole = rgb == GOLD ? 1 : rgb == GOLD_LIGHT ? 2 : 0;
    }


    /** Pins this to a fixed colour: it never tracks the theme. */
    public ColorSetting fixed() {
        themeRole = 0;
        return this;
    }

    /** Registers the live theme-palette lookup. */
    public static void palette(IntUnaryOperator theme) { palette = theme; }

    /** Makes this follow the primary theme colour, keeping its own alpha. */
    public ColorSetting themed() {
        themeRole = 1;
        return this;
    }

    /** Makes this follow the secondary theme colour, keeping its own alpha. */
    public ColorSetting themedSecondary() {
        themeRole = 2;
        return this;
    }

    public boolean followsTheme() { return themeRole != 0 && !custom; }

    /** The theme slot this follows — 0 fixed, 1 primary, 2 secondary (see {@link #themeRole}). */
    public int themeRole() { return themeRole; }

    /** The resolved colour: themed entries take the palette's RGB and keep their own alpha. */
    @Override
    public Integer get() {
        IntUnaryOperator pal = palette;
        // A fixed or custom colour, or one read before any palette is registered, returns the
        // stored value as is.
        if (!followsTheme() || pal == null) return value;
        // The palette's alpha is discarded. A stored 0x80xxxxxx with a palette colour of
        // 0xFF112233 resolves to 0x80112233.
        int rgb = pal.applyAsInt(themeRole) & 0xFFFFFF;
        return (value & 0xFF000000) | rgb;
    }

    /** Setting a themed colour explicitly makes it custom, so it stops following the theme. */
    @Override public void set(Integer value) { if (value != null && themeRole != 0) custom = true; super.set(value); }

    /** Restores the default and makes a themed colour follow the theme again. */
    @Override public void reset() { super.set(defaultValue()); custom = false; }

    /** A themed colour is "default" while it follows the theme. */
    @Override public boolean isDefaultValue() {
        // A themed colour counts as default whenever it isn't custom, even if its stored value
        // differs from the default.
        return themeRole != 0 ? !custom : super.isDefaultValue();
    }

    @Override protected Integer validate(Integer argb) { return argb; }

    /**
     * The hex form writes the stored value, not the palette-resolved get().
     */
    @Override public JsonElement toJson() {
        // "theme" = still follows the theme; a hex string = a fixed or custom colour.
        return followsTheme() ? new JsonPrimitive(THEME) : new JsonPrimitive(String.format(Locale.ROOT, "#%08X", value));
    }

    @Override public void fromJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) return;
        String str = json.getAsString();
        if (THEME.equals(str)) { reset(); return; } // keeps following the theme, not custom
        // Only '#' followed by exactly eight hex digits is accepted; the short console forms are
        // not.
        if (str.length() != 9 || str.charAt(0) != '#') return;
        try {
            // The string is parsed as a long because alpha of 0x80 or more overflows an int parse.
            // The cast keeps the low 32 bits, so "#FFE9B949" becomes a negative int.
            restore((int) Long.parseLong(str.substring(1), 16));
        } catch (NumberFormatException ignored) { }
    }

    // ── Compact codec: AARRGGBB ──
    @Override public void writeCompact(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public void readCompact(DataInput in) throws IOException { restore(in.readInt()); }

    /** Sets a saved value. A saved default must not pin a themed colour as custom, or it would stop tracking the theme. */
    private void restore(int argb) {
        if (themeRole != 0 && argb == defaultValue()) reset();
        else set(argb);
    }

    // ── Console: AARRGGBB, or up to six digits RRGGBB (opaque), '#' optional, or "theme" ──
    @Override public boolean trySet(String input) {
        // Every '#' is removed, wherever it appears.
        String token = input.trim().replace("#", "");
        // "theme" matches in any case and resets the colour to follow the theme.
        if (THEME.equalsIgnoreCase(token)) { reset(); return true; }
        try {
            long parsed = Long.parseLong(token, 16);
            set((int) (token.length() <= 6 ? (parsed | 0xFF000000L) : parsed));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override public String describeValue() {
        // Matches the JSON form: "theme" while following the theme, otherwise #AARRGGBB.
        return followsTheme() ? THEME : String.format(Locale.ROOT, "#%08X", value);
    }
}
