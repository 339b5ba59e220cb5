/*
 * Draws a centred panel for the free-tier account state and turns clicks and Enter into service
 * calls. Each frame, extractRenderState reads the state from FreeClient.service(), builds the
 * message, hint and button list through FreeTexts, wraps the text and packs the buttons into rows,
 * then sizes the panel from those measurements before drawing it. While drawing, each button
 * records its box and action in two parallel lists, and mouseClicked reads those lists. keyPressed
 * reuses the button list from the last frame to find the primary action. Closing the screen
 * returns to the screen given to the constructor.
 */
package nz.telnevio.client.free;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.free.FreeGate;
import nz.telnevio.free.FreeService;
import nz.telnevio.free.FreeTexts;
import nz.telnevio.ui.LineWrap;

/**
 * The gate screen: shows the account state, an explanation and the actions available for it.
 *
 * <p>Stateless about the account: everything is read from {@link FreeClient#service()} each
 * frame, so a state change shows up immediately.</p>
 */
public final class FreeGateScreen extends Screen {
    /**
     * Panel width before scaling. The real width is min(screen width - 24s, 340s), so at s = 1 on
     * a 400-wide screen it is 340, leaving 304 inside the padding.
     */
    private static final float WIDTH = 340f;
    private static final float PAD = 18f;
    private static final float BUTTON_H = 24f;
    /**
     * Horizontal padding inside every button, on each side.
     */
    private static final float BUTTON_PAD = 14f;
    private static final float BUTTON_MIN = 64f;
    private static final float GAP = 6f;
    /**
     * Line height as a multiple of font size; at s = 1 a body line is 9.5 * 1.45 = 13.775 high.
     */
    private static final float LINE = 1.45f;

    /**
     * Shown again by onClose and handed to the menu by OPEN_MENU.
     */
    private final Screen returnScreen;

    /**
     * Entry i here matches entry i of hitActions. Both are filled by button() and cleared at the
     * start of each frame, so clicks only ever hit what was last drawn.
     */
    private final List<float[]> hitBoxes = new ArrayList<>();
    private final List<FreeTexts.Action> hitActions = new ArrayList<>();
    /** The buttons laid out for the current frame, kept so Enter can press the right one. */
    private List<FreeTexts.Button> shown = List.of();

    /**
     * Scale factor, refreshed from UiScale each frame before anything is measured; buttonWidth and
     * button read it.
     */
    private float s = 1f;
    /**
     * Cached mouse position, so button() can pick hover colours without being passed the cursor.
     */
    private double mouseX;
    private double mouseY;

    public FreeGateScreen(Screen returnScreen) {
        super(Component.literal("Temple.nz Free"));
        this.returnScreen = returnScreen;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape, the menu key, the BACK action and a missing service all close the screen through
        // here.
        minecraft.gui.setScreen(returnScreen);
    }

    @Override
    public void removed() {
        // Runs whenever this screen is taken down. showOnce ignores every call after its first, so
        // closing the gate again later does not restart the notice.
        if (FreeClient.allowed()) {
            FreeNotice.showOnce();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        // Over a world the panel's own dimming is enough.
        if (minecraft.level == null) {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        // Cleared before the early return so that a frame without a ui or service leaves no stale
        // buttons clickable. Emptying shown also makes Enter do nothing.
        hitBoxes.clear();
        hitActions.clear();
        Ui ui = TempleNzClient.ui();
        FreeService service = FreeClient.service();
        if (ui == null || service == null) {
            shown = List.of();
            return;
        }
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        s = UiScale.factor();
        ui.begin(graphics);

        ui.glassRenderer().placeLayer(graphics);
        graphics.fill(0, 0, width, height, 0x59000000);

        FreeGate.State state = service.state();
        String message = FreeTexts.message(state, service.user(), service.tag(),
                service.lockedUntil(), ZoneId.systemDefault());
        String hint = FreeTexts.hint(state, service.notice(), service.busy(), service.retrying());
        // Kept in a field so keyPressed acts on the same buttons that are drawn.
        shown = FreeTexts.buttons(state, service.invite() != null);
        // Taken from the same list, so the highlighted button and Enter always agree.
        FreeTexts.Button primary = FreeTexts.primary(shown);

        float w = Math.min(width - 24f * s, WIDTH * s);
        float pad = PAD * s;
        float inner = w - pad * 2f;
        float titleFont = 14f * s;
        float bodyFont = 9.5f * s;
        float noteFont = 8.5f * s;
        float labelFont = 8.5f * s;
        float bodyLine = bodyFont * LINE;
        float noteLine = noteFont * LINE;
        float buttonH = BUTTON_H * s;
        // Buttons may reflow to another row, so everything below the title has to be measured
        // before the panel is sized or its height is a guess.
        List<String> body = LineWrap.prose(message,
                t -> ui.textWidth(t, Fonts.MEDIUM, bodyFont), inner);
        List<String> note = hint == null ? List.of() : LineWrap.prose(hint,
                t -> ui.textWidth(t, Fonts.MEDIUM, noteFont), inner);
        List<List<FreeTexts.Button>> rows = rows(ui, shown, inner, labelFont, GAP * s);

        // The sum uses the same steps as the drawing code below. For two body lines, no hint and
        // one button row at s = 1: 18 + 14 + 12 + 27.55 + 0 + 16 + 24 + 0 + 18 = 129.55.
        float height = pad + titleFont + 12f * s
                + body.size() * bodyLine
                + (note.isEmpty() ? 0f : GAP * s + note.size() * noteLine)
                + 16f * s + rows.size() * buttonH + Math.max(0, rows.size() - 1) * (GAP * s)
                + pad;

        // Centred on both axes. With a height of 129.55 on a 300-high screen, the panel starts at
        // y = 85.225.
        float panelX = (this.width - w) / 2f;
        float panelY = (this.height - height) / 2f;
        float radius = ui.corner(18f * s);

        ui.shadow(panelX, panelY + 10f * s, w, height, radius, 34f * s, 0x90000000);
        ui.fill(panelX, panelY, w, height, radius, 0xFF0D0C10);
        ui.ring(panelX, panelY, w, height, radius, s, 0x12FFFFFF);

        float titleY = panelY + pad + titleFont / 2f;
        Icons.draw(graphics, Icons.Icon.DISCORD, panelX + pad + 7f * s, titleY, 13f * s,
                0xFF5865F2);
        ui.textMiddle("Temple.nz Free", panelX + pad + 20f * s, titleY, titleFont,
                0xFFF4F4F7, Fonts.SEMIBOLD);

        // Status dot, coloured by state.
        float dot = 7f * s;
        ui.fill(panelX + w - pad - dot, titleY - dot / 2f, dot, dot, dot / 2f, colour(state));

        // Starts at the same offset counted in the height sum, so the drawn text fills exactly the
        // measured space.
        float y = panelY + pad + titleFont + 12f * s;
        for (String line : body) {
            ui.textMiddle(line, panelX + pad, y + bodyLine / 2f, bodyFont, 0xE6FFFFFF,
                    Fonts.MEDIUM);
            y += bodyLine;
        }
        if (!note.isEmpty()) {
            y += GAP * s;
            for (String line : note) {
                ui.textMiddle(line, panelX + pad, y + noteLine / 2f, noteFont, 0xB3FFFFFF,
                        Fonts.MEDIUM);
                y += noteLine;
            }
        }

        // Matches the 16s term in the height. The last row also adds a trailing GAP to y, which is
        // never drawn into; the height sum counts only rows - 1 gaps.
        y += 16f * s;
        for (List<FreeTexts.Button> row : rows) {
            float x = panelX + pad;
            for (FreeTexts.Button button : row) {
                float bw = buttonWidth(ui, button, labelFont);
                // Compared by reference against the element that primary() chose from shown.
                button(ui, x, y, bw, buttonH, button, button == primary, labelFont);
                x += bw + GAP * s;
            }
            y += buttonH + GAP * s;
        }
    }

    /** Pill width: the label plus breathing room, never narrower than the comfortable minimum. */
    private float buttonWidth(Ui ui, FreeTexts.Button button, float font) {
        // For example, at s = 1 a 40-wide label gives max(64, 40 + 28) = 68, and a 20-wide label
        // gives the 64 minimum.
        return Math.max(BUTTON_MIN * s, ui.textWidth(button.label(), Fonts.SEMIBOLD, font)
                + BUTTON_PAD * s * 2f);
    }

    /** Fills rows left to right, opening a new one when the next pill would not fit. */
    private List<List<FreeTexts.Button>> rows(Ui ui, List<FreeTexts.Button> buttons, float width,
                                              float font, float gap) {
        List<List<FreeTexts.Button>> rows = new ArrayList<>();
        List<FreeTexts.Button> current = new ArrayList<>();
        float used = 0f;
        for (FreeTexts.Button button : buttons) {
            float bw = buttonWidth(ui, button, font);
            // The first button of a row is always placed, even if it is wider than the row. This
            // keeps rows non-empty and the loop moving. With width 304, gap 6 and buttons 120,
            // 120, 80: 120, then 246, then 246 + 6 + 80 = 332 > 304, so the third button starts a
            // new row.
            if (!current.isEmpty() && used + gap + bw > width) {
                rows.add(current);
                current = new ArrayList<>();
                used = 0f;
            }
            used += (current.isEmpty() ? 0f : gap) + bw;
            current.add(button);
        }
        if (!current.isEmpty()) {
            rows.add(current);
        }
        return rows;
    }

    /**
     * Draws a pill button and records its hit box for clicks.
     */
    private void button(Ui ui, float x, float y, float w, float h, FreeTexts.Button button,
                        boolean primary, float font) {
        // Edges count as inside, the same test mouseClicked applies to the stored box.
        boolean hover = mouseX >= x && mouseY >= y && mouseX <= x + w && mouseY <= y + h;
        // The primary pill puts a hover-dependent alpha over the theme colour. Other pills use one
        // of two fixed colours.
        int fill = primary
                ? ((hover ? 0xF2 : 0xD9) << 24) | Theme.rgb(Theme.primary())
                : (hover ? 0xFF27252E : 0xFF1D1B22);
        float radius = ui.corner(h / 2f);
        ui.fill(x, y, w, h, radius, fill);
        if (!primary) {
            ui.ring(x, y, w, h, radius, s, 0x12FFFFFF);
        }
        float textW = ui.textWidth(button.label(), Fonts.SEMIBOLD, font);
        ui.textMiddle(button.label(), x + (w - textW) / 2f, y + h / 2f, font,
                primary ? 0xFF15110A : 0xFFF4F4F7, Fonts.SEMIBOLD);
        // Stored as left, top, right, bottom, which is the order mouseClicked reads.
        hitBoxes.add(new float[]{x, y, x + w, y + h});
        hitActions.add(button.action());
    }

    private static int colour(FreeGate.State state) {
        // The switch has no default, so a new State constant must be given a colour here or this
        // will not compile.
        return switch (state) {
            case ALLOWED -> 0xFF34C759;
            case NO_TAG, NOT_IN_SERVER -> 0xFFFF9F0A;
            case LOCKED, OFFLINE -> 0xFFFF453A;
            case SIGNED_OUT, SIGNING_IN, CHECKING -> 0xFF8E8E93;
        };
    }

    /**
     * Actions only call the service. Since every frame re-reads the state, a change shows up on
     * the next frame without any refresh here.
     */
    private void run(FreeTexts.Action action) {
        FreeService service = FreeClient.service();
        if (service == null) {
            onClose();
            return;
        }
        switch (action) {
            case SIGN_IN -> service.signIn();
            case OPEN_PAGE -> service.reopenPage();
            case CANCEL -> service.cancelSignIn();
            case CHECK -> service.checkNow();
            case SIGN_OUT -> service.signOut();
            case JOIN -> service.openInvite();
            case OPEN_MENU -> TempleNzClient.openMenu(returnScreen);
            case BACK -> onClose();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (event.button() != 1) {
            return true;
        }
        // Searched from the last drawn box back, so if two boxes ever overlap, the one drawn on
        // top wins.
        for (int i = hitBoxes.size() - 1; i >= 0; i--) {
            float[] box = hitBoxes.get(i);
            if (event.x() >= box[0] && event.y() >= box[1]
                    && event.x() <= box[2] && event.y() <= box[3]) {
                run(hitActions.get(i));
                return true;
            }
        }
        // A click that misses every button is still reported as handled.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape or the menu key closes the screen.
        if (event.key() == 41 || TempleNzClient.isMenuKey(event)) {
            onClose();
            return true;
        }
        // Enter or keypad Enter presses the primary button.
        if (event.key() == 40 || event.key() == 88) {
            // Uses the buttons from the last drawn frame. primary() may return null, and then
            // Enter does nothing.
            FreeTexts.Button button = FreeTexts.primary(shown);
            if (button != null) {
                run(button.action());
            }
            return true;
        }
        // Any other key falls through to the default Screen handling.
        return super.keyPressed(event);
    }
}
