package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FontDescription;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.GoldPanel;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;

/**
 * Small panels stacked above the bottom-right corner. Each one slides in from the
 * right when pushed, shows a countdown bar for its lifetime and slides out again.
 *
 * <p>Both the slide and the stack position are driven by a {@link Spring}: driving
 * {@code appear} to 0 slides the panel off to the right, to 1 brings it in.
 */
public final class Notifications {
    /**
     * Sizes below are in unscaled units; every use multiplies them by scale().
     */
    private static final float EDGE = 12f; // gap from the corner, in notification px
    private static final float BOTTOM = 52f; // clear of the health/armour/hotbar row
    private static final float HEIGHT = 34f;
    private static final float MIN_WIDTH = 150f;
    private static final float MAX_WIDTH = 280f;
    private static final float GAP = 5f;
    private static final float HOTBAR_HALF_WIDTH = 91f; // 182 / 2, vanilla hotbar
    private static final float HOTBAR_CLEARANCE = 40f;
    /**
     * When a push leaves more than MAX toasts not yet leaving, the oldest of them are marked
     * leaving.
     */
    private static final int MAX = 4; // most stacked at once; older ones leave

    public enum Kind {
        ENABLED,
        DISABLED,
        ERROR,
        INFO
    }

    private static final class Toast {
        final String title;
        final String detail;
        final Kind kind;
        final long born;
        // appear drives the slide and fade, y the position in the stack.
        final Spring appear = new Spring(0, 260, 16);
        final Spring y = new Spring(0, 260, 26);
        boolean placed; // y snapped into place yet
        boolean leaving; // sliding out; freed once off-screen

        Toast(String title, String detail, Kind kind, long born) {
            this.title = title;
            this.detail = detail;
            this.kind = kind;
            this.born = born;
        }

        /**
         * Lifetime in milliseconds, measured from born; ENABLED and DISABLED share the short
         * default.
         */
        long life() {
            return switch (kind) {
                case ERROR -> 5000;
                case INFO -> 4000;
                default -> 1800;
            };
        }
    }

    /** Lets another consumer take a notification instead of it being shown as a toast. */
    public interface Redirect {
        boolean take(String title, String detail, Kind kind);
    }

    private final List<Toast> toasts = new ArrayList<>();
    private final LongSupplier clockMillis;
    private final BooleanSupplier enabled;
    private BooleanSupplier dark = () -> false;
    private DoubleSupplier size = () -> 1.0;
    private Redirect redirect;

    public Notifications(LongSupplier clockMillis, BooleanSupplier enabled) {
        this.clockMillis = clockMillis;
        this.enabled = enabled;
    }

    /** Supplies whether the dark HUD style is active. */
    public void setDarkStyle(BooleanSupplier dark) {
        this.dark = dark;
    }

    /** Size knob: scales the toasts on top of the display ratio. */
    public void setSize(DoubleSupplier size) {
        this.size = size;
    }

    /**
     * The size knob is floored at 0.1, so zero or a negative value cannot collapse or mirror the
     * toasts.
     */
    private float scale() {
        return (float) Math.max(0.1, size.getAsDouble()) * UiScale.factor();
    }

    public void toggled(nz.telnevio.module.Module mod) {
        push(mod.name(), mod.isEnabled() ? "enabled" : "disabled",
                mod.isEnabled() ? Kind.ENABLED : Kind.DISABLED);
    }

    public void error(String title, String detail) {
        push(title, detail, Kind.ERROR);
    }

    public void info(String title, String detail) {
        push(title, detail, Kind.INFO);
    }

    public void setRedirect(Redirect r) {
        this.redirect = r;
    }

    private void push(String title, String detail, Kind kind) {
        // Errors always reach the player; the rest honour the global notifications toggle.
        if (kind != Kind.ERROR && !enabled.getAsBoolean()) return;
        // A redirect that takes the notification keeps it from becoming a toast.
        if (redirect != null && redirect.take(title, detail, kind)) return;
        // Toasts are appended, so list order is oldest first.
        toasts.add(new Toast(title, detail, kind, clockMillis.getAsLong()));
        // Leaving toasts are not counted. Example: with 5 live toasts, live.size() - MAX is 1, so
        // only index 0, the oldest, is sent off.
        var live = toasts.stream().filter(t -> !t.leaving).toList();
        for (int i = 0; i < live.size() - MAX; i++) live.get(i).leaving = true;
    }

    /** Every spring that moves on its own, with their targets updated for the current stack. */
    public List<Spring> springs() {
        long now = clockMillis.getAsLong();
        float scale = scale();
        float step = (HEIGHT + GAP) * scale;
        List<Spring> out = new ArrayList<>();
        float stackY = 0;
        // Newest at the bottom (stack grows upward); leaving ones keep their
        // position and only slide out to the right.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            // Expiry is only checked here, so a toast ages out only while springs() is being
            // called.
            if ((now - t.born) > t.life()) t.leaving = true;
            t.appear.target = t.leaving ? 0 : 1;
            if (!t.leaving) {
                if (!t.placed) {
                    // A new toast starts in its slot instead of gliding up from 0. Only later
                    // shifts of the stack are animated.
                    t.y.snap(stackY);
                    t.placed = true;
                } else {
                    t.y.target = stackY; // glide into place as the stack shifts
                }
                // Leaving toasts give up their slot, so the toasts above move down into it.
                stackY += step;
            }
            out.add(t.appear);
            out.add(t.y);
        }
        return out;
    }

    public void render(Ui ui) {
        // A toast is freed only after it has slid nearly all the way out (appear below 0.02), not
        // as soon as it starts leaving.
        toasts.removeIf(t -> t.leaving && t.appear.x < 0.02);

        GuiGraphicsExtractor g = ui.graphics();
        if (g == null) return;

        int sw = g.guiWidth(), sh = g.guiHeight();
        long now = clockMillis.getAsLong();
        float scale = scale();
        float height = HEIGHT * scale;
        float edge = EDGE * scale;
        float titleSize = 12f * scale;
        float detailSize = 10.5f * scale;
        // All toasts share the width of the widest one.
        float widthLive = MIN_WIDTH * scale;
        for (Toast t : toasts) {
            widthLive = Math.max(widthLive, width(ui, t, titleSize, detailSize, scale));
        }
        // Too close to the hotbar → hop above it rather than sit under the slot row.
        float bottom = BOTTOM * scale;
        // Checks whether the panel's left edge would cross the hotbar's right edge at sw/2 + 91.
        // Example: sw 427, edge 12, width 150 gives a left edge of 265, which is left of 304.5, so
        // the stack is lifted.
        if (sw - edge - widthLive < sw / 2f + HOTBAR_HALF_WIDTH) {
            bottom = Math.max(bottom, HOTBAR_CLEARANCE);
        }

        // One device pixel, in GUI units.
        float pixel = 1f / Math.max(1f, Minecraft.getInstance().getWindow().getGuiScale());

        for (Toast t : toasts) {
            float appear = Math.max(0, Math.min(1, t.appear.xf()));
            // Slide in from beyond the right edge as `appear` eases 0→1; the stack
            // glides by its own spring as toasts are added and removed.
            float x = sw - edge - widthLive + (1 - appear) * (widthLive + edge);
            // t.y grows upward from the bottom offset.
            float y = sh - bottom - height - t.y.xf();
            int accent = switch (t.kind) {
                case ENABLED -> 0xFF34C759;
                case DISABLED -> 0xFF8E8E93;
                case ERROR -> 0xFFFF453A;
                case INFO -> Theme.color(0);
            };
            // Smoke panel behind the toast, faded with the slide.
            ui.resetTransform();
            ui.alpha(appear);
            GoldPanel.smoke(g, Math.round(ui.mapX(x)), Math.round(ui.mapY(y)), Math.round(ui.mapX(x + widthLive)),
                    Math.round(ui.mapY(y + height)), 11f * scale, appear);
            // Tinted disc behind the icon.
            float iconR = 10f * scale;
            float iconX = x + 8f * scale + iconR;
            float iconY = y + height / 2f;
            // The corner radius is given in device pixels, which is iconR divided by the size of
            // one pixel.
            Draw2D.pixelRound(g, iconX - iconR, iconY - iconR, iconX + iconR, iconY + iconR, iconR / pixel,
                    fade(0x2E000000 | Theme.rgb(accent), appear));
            Icons.draw(
                    g,
                    switch (t.kind) {
                        case ENABLED -> Icons.Icon.CHECK;
                        case DISABLED -> Icons.Icon.CLOSE;
                        case ERROR, INFO -> Icons.Icon.INFO;
                    },
                    iconX,
                    iconY,
                    11f * scale,
                    fade(accent, appear));
            // Text block nudged right to clear the marker.
            float textX = x + 8f * scale + 20f * scale + 8f * scale;
            float textRight = x + widthLive - 12f * scale;
            ui.textMiddle(ellipsize(ui, t.title, Fonts.SEMIBOLD, titleSize, textRight - textX), textX, y + 10f * scale,
                    titleSize, fade(0xFFFFFFFF, appear), Fonts.SEMIBOLD);
            ui.textMiddle(ellipsize(ui, t.detail, Fonts.MEDIUM, detailSize, textRight - textX), textX,
                    y + 21f * scale, detailSize, fade(0xB3FFFFFF, appear), Fonts.MEDIUM);
            long age = now - t.born;
            // The fraction of lifetime left, clamped at 0. Example: 900 ms into an 1800 ms toast
            // gives 0.5.
            float remaining = Math.max(0, 1f - (float) age / t.life());
            float barX = textX, barY = y + height - 5f * scale;
            float barH = Math.max(pixel * 2f, 1.5f * scale);
            Draw2D.pixelRound(g, barX, barY, textRight, barY + barH, 1f, fade(0x22FFFFFF, appear));
            // Bars under 1% are skipped rather than drawn as a sliver.
            if (remaining > 0.01f) {
                Draw2D.pixelRound(g, barX, barY, barX + (textRight - barX) * remaining, barY + barH, 1f,
                        (Math.round(appear * 255) << 24) | Theme.rgb(accent));
            }
        }
        // Resets the transform and alpha so whatever draws after this is not left faded.
        ui.resetTransform();
        ui.alpha(1f);
    }

    /** Scales a packed ARGB colour's own alpha by the current appear animation. */
    private static int fade(int argb, float a) {
        // Example: source alpha 0xB3 (179) at appear 0.5 becomes 90.
        int srcA = (argb >>> 24) & 0xFF;
        return (Math.round(srcA * a) << 24) | Theme.rgb(argb);
    }

    private static String ellipsize(Ui ui, String text, FontDescription font, float px, float maxWidth) {
        if (ui.textWidth(text, font, px) <= maxWidth) return text;
        String s = text;
        // Trims one character at a time until the text plus "…" fits. It stops at one character,
        // so the result can still be wider than maxWidth.
        while (s.length() > 1 && ui.textWidth(s + "…", font, px) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    private static float width(Ui ui, Toast t, float titleSize, float detailSize, float scale) {
        float text = Math.max(
                ui.textWidth(t.title, Fonts.SEMIBOLD, titleSize), ui.textWidth(t.detail, Fonts.MEDIUM, detailSize));
        // 8 + 20 + 8 + 14 is 50 units of padding around the wider text line, capped at MAX_WIDTH.
        return Math.min(MAX_WIDTH * scale, 8f * scale + 20f * scale + 8f * scale + text + 14f * scale);
    }
}
