/*
 * Draws a text setting as a rounded field and turns clicks on its row into editing actions, in
 * either the glass look or the plain look. The glass branch draws a right-aligned box half the
 * window wide and returns early; the plain branch draws a pill from the control column to the
 * row's right edge. While this setting is the session's edited one, the session's shared TextInput
 * scrolls to keep the caret visible, and drewLine records exactly what was drawn. A later click is
 * then mapped onto a caret position against that recorded window and left edge.
 */
package nz.telnevio.client.gui.widget;

import java.util.function.ToDoubleFunction;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.setting.TextSetting;
import nz.telnevio.ui.FieldView;

/** The inline text editor. Clicking opens it; a click while editing moves the
 *  caret. */
final class TextWidget implements SettingWidget<TextSetting> {

    @Override
    public void draw(final SettingRow row, final TextSetting s) {
        final MenuCanvas canvas = row.canvas();
        final SettingsSession session = row.session;
        final float cy = row.cy();
        // This is an identity check, so only the setting the session is editing draws the live
        // buffer and caret.
        final boolean editing = session.editing() == s;

        // In the glass look the box spans half the window width, right-aligned.
        if (row.look == Look.GLASS) {
            final float dh = 11f;
            final float tw = row.windowW * 0.5f;
            final float tx = row.right - tw;
            // Centres the 11 px box vertically on the row's centre line.
            final float ty = cy - dh / 2f;
            canvas.ui().fill(tx, ty, tw, dh, dh / 2f,
                    editing ? 0x33FFFFFF : 0x1AFFFFFF);
            // The ring width never drops below 0.6, or below one screen pixel (1 / k) when that is
            // larger.
            if (editing)
                canvas.ui().ring(tx, ty, tw, dh, dh / 2f,
                        Math.max(0.6f, 1f / canvas.k()), Theme.withAlpha(0xFFE9B949, 176));

            final String value = s.get();
            final boolean blank = value.isEmpty();
            final TextInput field = session.editInput();
            final float textSize = 8f;
            if (editing) {
                final ToDoubleFunction<String> measure =
                        m -> canvas.tw(m, Fonts.MEDIUM, textSize);
                // The visible width is tw - 12, so the text keeps 6 px of padding on each side,
                // matching where the text starts at tx + 6.
                final FieldView.Window view = field.view().follow(
                        value, field.caret(), measure, tw - 12f);
                // This must run each frame before any click, because place() hit-tests only
                // against what was last recorded.
                field.drewLine(tx + 6f, view, measure);
                canvas.text(blank ? s.placeholder() : view.text(),
                        tx + 6f, cy, textSize, blank ? 0x70FFFFFF : 0xFFFFFFFF, Fonts.MEDIUM);
                // blinking caret, placed at the caret within the visible window
                if (canvas.time() % 1.0 < 0.55)
                    canvas.rect(tx + 6f + (blank ? 0f : canvas.tw(
                                    view.text().substring(0, view.caret()), Fonts.MEDIUM, textSize)) + 0.5f,
                            cy - 4f, 1f / canvas.k() * 1.2f, 8f, 0xE6FFFFFF);
            } else {
                // When not editing, the whole value is ellipsized to the same padded width instead
                // of being scrolled.
                canvas.text(blank ? s.placeholder()
                                : canvas.ellipsize(value, Fonts.MEDIUM, textSize, tw - 12f),
                        tx + 6f, cy, textSize, blank ? 0x70FFFFFF : 0xFFFFFFFF, Fonts.MEDIUM);
            }

            // The handler reads editing as it was when this frame drew. Button 3 resets the value
            // and stops editing. While editing, a click inside the box moves the caret and one
            // outside it stops editing; otherwise a click starts editing.
            row.hit(row.hitLeft, row.hitRight, (button, mouseX, mouseY) -> {
                if (button == 3) {
                    s.reset();
                    session.edit(null);
                } else if (editing) {
                    if (mouseX >= tx && mouseX <= tx + tw) field.place(mouseX, mouseY);
                    else session.edit(null);
                } else {
                    session.edit(s);
                }
                return null;
            });
            return;
        }

        final float textSize = 8.5f;
        final float fx = row.controlX;
        final float fy = row.y + 4;
        final float fw = row.right - fx;
        final float fh = row.h - 8;
        final int acc = Theme.rgb(Theme.primary());
        canvas.ui().fill(fx, fy, fw, fh, fh / 2f, editing ? 0x40000000 : 0x1FFFFFFF);
        if (editing) canvas.ui().ring(fx, fy, fw, fh, fh / 2f, 1f, 0x90000000 | acc);
        final TextInput field = session.editInput();
        if (editing) {
            final ToDoubleFunction<String> measure =
                    m -> canvas.tw(m, Fonts.MEDIUM, textSize);
            // With the text starting at fx + 8, a 14 px reduction leaves roughly 6 px of padding
            // on the right.
            final FieldView.Window view = field.view().follow(
                    s.get(), field.caret(), measure, row.right - fx - 14f);
            field.drewLine(fx + 8f, view, measure);
            canvas.text(view.text(), fx + 8f, cy, textSize, 0xFFF4F4F7, Fonts.MEDIUM);
            // blinking caret drawn as a bar glyph
            if (canvas.time() % 1.0 < 0.55)
                canvas.text("|", fx + 8f + canvas.tw(view.text()
                        .substring(0, view.caret()), Fonts.MEDIUM, textSize), cy, textSize,
                        0xFFF4F4F7, Fonts.MEDIUM);
        } else {
            // A blank value shows a dimmer "(empty)" label rather than the setting's placeholder.
            canvas.text(SimpleLook.fit(canvas, s.get().isEmpty() ? "(empty)" : s.get(),
                    Fonts.MEDIUM, textSize, row.right - fx - 14f), fx + 8f, cy,
                    textSize, s.get().isEmpty() ? 0xB3FFFFFF : 0xFFF4F4F7, Fonts.MEDIUM);
        }
        // In the plain look, clicks have no reset button and no close-on-outside behaviour, since
        // the hit area is only the pill itself.
        row.hit(fx, row.right, (button, mouseX, mouseY) -> {
            if (editing) field.place(mouseX, mouseY);
            else session.edit(s);
            return null;
        });
    }
}
