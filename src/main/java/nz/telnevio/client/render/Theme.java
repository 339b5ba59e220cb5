package nz.telnevio.client.render;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.HudModule;

/**
 * Shared colours, sizes and theme accessors for the game's own interface.
 *
 * <p>Every colour here is an {@code int} in {@code 0xAARRGGBB} order.
 */
public final class Theme {

  /** Accent colour used when no {@link HudModule} is available. */
  private static final int FALLBACK = 0xFF5AC8FA;

  /**
   * The GOLD_WASH and GOLD_SLOT constants further down reuse GOLD's RGB at lower alpha.
   */
  public static final int GOLD = 0xFFE9B949;
  public static final int GOLD_LIGHT = 0xFFFFE3A1;
  public static final int GOLD_PALE = 0xFFFFD86A;
  public static final int GOLD_TEXT = 0xFFF3D38A;
  public static final int TEXT = 0xFFFFFFFF;
  /**
   * TEXT_* through HOVER_ROW are white with falling alpha, so they only show over a background.
   */
  public static final int TEXT_BRIGHT = 0xF2FFFFFF;
  public static final int TEXT_SOFT = 0xE6FFFFFF;
  public static final int TEXT_LIGHT = 0xE0FFFFFF;
  public static final int TEXT_MUTED = 0xCCFFFFFF;
  public static final int TEXT_DIM = 0xB8FFFFFF;
  public static final int TEXT_QUIET = 0xB3FFFFFF;
  public static final int TEXT_SUBTLE = 0xA8FFFFFF;
  public static final int TEXT_FAINT = 0x99FFFFFF;
  public static final int TEXT_PALE = 0x8CFFFFFF;
  public static final int TEXT_GHOST = 0x80FFFFFF;
  public static final int TEXT_HINT = 0x70FFFFFF;
  public static final int TEXT_TRACE = 0x66FFFFFF;
  public static final int TEXT_WHISPER = 0x59FFFFFF;
  public static final int OUTLINE = 0x55FFFFFF;
  public static final int WELL_STRONG = 0x40FFFFFF;
  public static final int WELL_ACTIVE = 0x33FFFFFF;
  public static final int WELL_LIT = 0x2EFFFFFF;
  public static final int WELL_HOVER = 0x26FFFFFF;
  public static final int HAIRLINE = 0x1FFFFFFF;
  public static final int WELL = 0x1AFFFFFF;
  public static final int HOVER = 0x16FFFFFF;
  public static final int HOVER_SOFT = 0x12FFFFFF;
  public static final int HOVER_ROW = 0x10FFFFFF;
  public static final int GREEN = 0xFF34C759;
  public static final int GREEN_SOFT = 0xFF7CE38B;
  public static final int MINT = 0xFF7CE0A0;
  public static final int RED = 0xFFFF453A;
  public static final int RED_SOFT = 0xFFFF6B6B;
  public static final int RED_WARM = 0xFFFF6B5A;
  public static final int RED_HURT = 0xFFFF3B30;
  public static final int ORANGE = 0xFFFF9F0A;
  public static final int ORANGE_TEXT = 0xFFFFC56B;
  public static final int YELLOW = 0xFFFFD60A;
  public static final int GREY = 0xFF8E8E93;
  public static final int BLUE_SOFT = 0xFF9CC8FF;
  public static final int PINK = 0xFFFF6B7A;
  public static final int DISCORD = 0xFF5865F2;
  /**
   * OPAQUE has the same value as BLACK. It can also be read as the full alpha byte on its own.
   */
  public static final int OPAQUE = 0xFF000000;
  public static final int BLACK = 0xFF000000;
  /**
   * WHITE_RGB has no alpha byte, so as a colour it is fully transparent until passed through
   * withAlpha().
   */
  public static final int WHITE_RGB = 0xFFFFFF;
  /**
   * For the BLACK_ and WHITE_ constants, the suffix is the alpha byte in hex, e.g. BLACK_80 is
   * 0x80 = 128, about 50% opacity.
   */
  public static final int BLACK_E0 = 0xE0000000;
  public static final int BLACK_B0 = 0xB0000000;
  public static final int BLACK_90 = 0x90000000;
  public static final int BLACK_80 = 0x80000000;
  public static final int BLACK_73 = 0x73000000;
  public static final int BLACK_66 = 0x66000000;
  public static final int BLACK_60 = 0x60000000;
  public static final int BLACK_59 = 0x59000000;
  public static final int BLACK_50 = 0x50000000;
  public static final int BLACK_40 = 0x40000000;
  public static final int BLACK_33 = 0x33000000;
  public static final int BLACK_2E = 0x2E000000;
  public static final int BLACK_24 = 0x24000000;
  public static final int BLACK_8C = 0x8C000000;
  public static final int WHITE_F0 = 0xF0FFFFFF;
  public static final int WHITE_DD = 0xDDFFFFFF;
  public static final int WHITE_D9 = 0xD9FFFFFF;
  public static final int WHITE_C8 = 0xC8FFFFFF;
  public static final int WHITE_B0 = 0xB0FFFFFF;
  public static final int WHITE_A6 = 0xA6FFFFFF;
  public static final int WHITE_4D = 0x4DFFFFFF;
  public static final int WHITE_38 = 0x38FFFFFF;
  public static final int WHITE_24 = 0x24FFFFFF;
  public static final int WHITE_1C = 0x1CFFFFFF;
  public static final int WHITE_0F = 0x0FFFFFFF;
  public static final int GOLD_WASH = 0x40E9B949;
  public static final int GOLD_SLOT = 0x48E9B949;
  public static final int RED_SOFT_F0 = 0xF0FF6B6B;
  public static final int ON_GOLD = 0xFF15110A;
  public static final int INK = 0xFF0B0D12;
  /**
   * HUD_PANEL is INK's RGB at alpha 0xD9.
   */
  public static final int HUD_PANEL = 0xD90B0D12;
  public static final int SCRIM = 0xFF05060A;
  public static final int TITLE_PANEL = 0xB00E1014;
  public static final int SIMPLE_SHELL = 0xFF0D0C10;
  public static final int SIMPLE_PANEL = 0xFF141318;
  public static final int SIMPLE_CARD = 0xFF1D1B22;
  public static final int SIMPLE_CARD_HOVER = 0xFF27252E;
  /**
   * SIMPLE_EDGE, SIMPLE_FIELD and SIMPLE_HOVER are translucent white overlays, not solid fills.
   */
  public static final int SIMPLE_EDGE = 0x12FFFFFF;
  public static final int SIMPLE_TEXT = 0xFFF4F4F7;
  public static final int SIMPLE_KNOB = 0xFFFAFAFC;
  public static final int SIMPLE_TRACK = 0xFF36343E;
  public static final int SIMPLE_FIELD = 0x1FFFFFFF;
  public static final int SIMPLE_HOVER = 0x14FFFFFF;

  /** Main menu window width. */
  public static final float MENU_WINDOW_W = 116f;

  /** Main menu title row height. */
  public static final float MENU_HEADER_H = 20f;

  /** Main menu module row height. */
  public static final float MENU_ROW_H = 15f;

  /** Main menu settings panel width. */
  public static final float MENU_SETTINGS_W = 240f;

  /** Main menu settings row height. */
  public static final float MENU_SETTING_ROW_H = 15f;

  /** Main menu settings section height. */
  public static final float MENU_SECTION_H = 13f;

  /** Main menu search result row height. */
  public static final float MENU_SEARCH_HIT_H = 21f;

  /** Main menu colour picker height. */
  public static final float MENU_COLOR_PICKER_H = 62f;

  /** Main menu picker width. */
  public static final float MENU_PICKER_W = 190f;

  /** Main menu panel corner radius. */
  public static final float MENU_RADIUS = 9f;

  /** Main menu ordinary text size. */
  public static final float MENU_TEXT = 9.5f;

  /** Main menu small text size. */
  public static final float MENU_SMALL = 8f;

  /** Main menu button height. */
  public static final float MENU_BUTTON_H = 15f;

  /** Main menu top inset. */
  public static final float MENU_TOP_INSET = 7f;

  /** Main menu corner-button size. */
  public static final float MENU_CORNER_BUTTON = 18f;

  /** Main menu search field width. */
  public static final float MENU_SEARCH_W = 180f;

  /** Main menu search field height. */
  public static final float MENU_SEARCH_H = 18f;

  /** Main menu option row height. */
  public static final float MENU_OPTION_H = 12f;

  /** Main menu popup width. */
  public static final float MENU_POPUP_W = 300f;

  /** Main menu dialog width. */
  public static final float MENU_DIALOG_W = 246f;

  /** Main menu tooltip width. */
  public static final float MENU_TOOLTIP_W = 170f;

  /** Main menu library width. */
  public static final float MENU_LIBRARY_W = 460f;

  /** Main menu library height. */
  public static final float MENU_LIBRARY_H = 330f;

  /** Main menu library row height. */
  public static final float MENU_LIBRARY_ROW_H = 44f;

  /** Simple UI panel radius. */
  public static final float SIMPLE_RADIUS = 18f;

  /** Simple UI panel padding. */
  public static final float SIMPLE_PAD = 12f;

  /** Simple UI control row height. */
  public static final float SIMPLE_ROW_H = 24f;

  /** Simple UI shell inset. */
  public static final float SIMPLE_SHELL_PAD = 8f;

  /** Simple UI gap between panels. */
  public static final float SIMPLE_PANEL_GAP = 7f;

  /** Simple UI toolbar height. */
  public static final float SIMPLE_TOOLBAR_H = 26f;

  /** Simple UI title text size. */
  public static final float SIMPLE_TITLE = 14f;

  /** Simple UI label text size. */
  public static final float SIMPLE_LABEL = 9.5f;

  /** Simple UI small text size. */
  public static final float SIMPLE_SMALL = 8.5f;

  /** Simple UI tiny text size. */
  public static final float SIMPLE_TINY = 7.5f;

  /** Simple UI card height. */
  public static final float SIMPLE_CARD_H = 40f;

  /** Simple UI ordinary gap. */
  public static final float SIMPLE_GAP = 6f;

  /** Distance from the screen edge to any HUD readout. */
  public static final float HUD_EDGE = 10f;

  /** Height of a HUD chip. */
  public static final float HUD_CHIP_H = 17f;

  /** Space between HUD chips. */
  public static final float HUD_CHIP_GAP = 4f;

  /** Width of a HUD card. */
  public static final float HUD_CARD_W = 168f;

  /** Height of a HUD card. */
  public static final float HUD_CARD_H = 54f;

  /** Smallest HUD widget scale. */
  public static final float HUD_WIDGET_MIN = 0.5f;

  /** Largest HUD widget scale. */
  public static final float HUD_WIDGET_MAX = 2.5f;

  /** Decorative title sides begin 30 px in. */
  public static final float TITLE_SIDE_X = 30f;

  /** Width of each decorative title side. */
  public static final float TITLE_SIDE_W = 214f;

  /** Decorative side row height. */
  public static final float TITLE_ROW_H = 30f;

  /** Space between the title and each decorative side. */
  public static final float TITLE_PANEL_GAP = 26f;

  /**
   * Returns {@code color} at {@code alpha}, replacing whatever opacity it carried.
   *
   * @param color an {@code 0xAARRGGBB} colour; whatever alpha it held is discarded
   * @param alpha the new opacity, clamped to 0 (invisible) to 255 (opaque)
   */
  public static int withAlpha(int color, int alpha) {
    // The alpha is clamped before shifting, e.g. 300 gives 0xFF and -5 gives 0x00. A high byte of
    // 0x80 or more makes the int negative, which is expected.
    return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
  }

  /**
   * Scales {@code color}'s opacity without disturbing its hue: a 70%-alpha tint faded by 50% lands
   * at 35%.
   *
   * @param color an {@code 0xAARRGGBB} colour, its own alpha included
   * @param keep  the fraction of that alpha to keep, clamped to 0 to 1 (1 leaves it untouched)
   */
  public static int fade(int color, float keep) {
    // The unsigned shift keeps the alpha in 0–255 even when the colour's int is negative.
    int alpha = color >>> 24 & 0xFF;
    // Rounds to the nearest step, e.g. alpha 0xB3 (179) kept at 0.5 gives 90.
    return withAlpha(color, Math.round(alpha * Math.max(0f, Math.min(1f, keep))));
  }

  /** The same colour with its alpha bits cleared. */
  public static int rgb(int color) {
    return color & 0x00FFFFFF;
  }

  private Theme() {}

  // ---- Theme accessors -----------------------------------------------------------------------

  private static HudModule hud;

  /**
   * The module is looked up until one is found, then cached and never looked up again. Before
   * modules exist, this returns null on every call.
   */
  private static HudModule hud() {
    if (hud == null && TempleNzClient.modules() != null) {
      hud = TempleNzClient.modules().get(HudModule.class);
    }
    return hud;
  }

  /** Monotonic time in seconds. */
  public static double time() {
    // The origin of nanoTime is arbitrary, so only differences and cycle phases mean anything.
    return System.nanoTime() / 1_000_000_000D;
  }

  /** Effect-intensity setting as a fraction (percent / 100), or 1 without a HUD module. */
  public static float intensity() {
    HudModule h = hud();
    // The setting is a percentage, e.g. 75 gives 0.75.
    return h == null ? 1f : h.effectIntensity.getFloat() / 100f;
  }

  /** The configured primary theme colour, or the fallback when no HUD module exists. */
  public static int primary() {
    HudModule h = hud();
    return h == null ? FALLBACK : h.accent.get();
  }

  /** The configured secondary theme colour. */
  public static int secondary() {
    HudModule h = hud();
    // The fallback is a fixed literal, distinct from FALLBACK.
    return h == null ? 0xFFAF52DE : h.accent2.get();
  }

  /**
   * A theme tone at the given {@code phase}, shaped by the theme mode: a smooth ramp between the
   * two accents (Gradient), a full hue sweep (Rainbow), or the flat primary accent otherwise.
   * Driven by {@link #time()}, so it is frame-rate independent.
   */
  public static int color(double phase) {
    HudModule h = hud();
    if (h == null) {
      return FALLBACK;
    }
    // themeSpeed multiplies the clock, so doubling it halves every cycle length.
    double t = time() * h.themeSpeed.get();
    return switch (h.themeMode.get()) {
      case "Rainbow" -> Fx.hue(t * 0.15 + phase);
      case "Gradient" ->
        Fx.lerp(h.accent.get(), h.accent2.get(), (Math.sin((t * 0.5 + phase) * Math.PI * 2) + 1) / 2);
      // Any other mode name, including one not matched by case, gets the flat accent.
      default -> h.accent.get();
    };
  }

  /**
   * A colour that moves between two endpoints on the shared clock, at the configured theme speed
   * (1 without a HUD module).
   */
  public static int flow(int a, int b, double phase) {
    HudModule h = hud();
    double speed = h == null ? 1.0 : h.themeSpeed.get();
    // This uses the same 0-to-1 weight as the Gradient mode, so with matching phase and speed both
    // move in step.
    return Fx.lerp(a, b, (Math.sin((time() * speed * 0.5 + phase) * Math.PI * 2) + 1) / 2);
  }
}
