/*
 * Shows a card for a block handed over by a source function, with an icon, a name, optional
 * coordinates, a mining line and details. update picks the current target and keeps the last
 * non-null one in lastBlock, so the card can fade out with its old contents. It sets the appear
 * and width spring targets and, unless the position is Fixed, projects the block to the screen to
 * aim the position springs. draw reads those springs and renders the card at either the placed
 * fixed spot or the spring position. Once the fade finishes, it forgets the block. springs reports
 * the position springs only on frames where update aimed them.
 */
package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Ui;

import org.joml.Matrix3x2fStack;

final class BlockInfoWidget implements HudWidget {
    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;

    /**
     * The default source always yields null, so no card appears until setSource supplies one.
     */
    private Function<Boolean, BlockInfo> blockSource = preview -> null;

    private final Spring blockAppear = new Spring(0, 220, 18);
    private final Spring blockX = new Spring(0, 260, 26);
    private final Spring blockY = new Spring(0, 260, 26);
    private final Spring blockW = new Spring(0, 300, 30);
    /**
     * False until a position is first computed, and reset when the card has fully faded, so the
     * next appearance snaps into place instead of sliding from the old spot.
     */
    private boolean blockPlaced;
    private BlockInfo lastBlock;
    private boolean blockFixed;
    private boolean following;

    private float k = 1f;

    private static final float BLOCK_PAD = 8f;
    private static final float BLOCK_ICON = 20f;

    BlockInfoWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    void setSource(Function<Boolean, BlockInfo> source) { this.blockSource = source; }

    @Override public String id() { return "blockinfo"; }
    @Override public String title() { return "Block info"; }

    @Override public void update(HudContext c) {
        k = c.k();
        blockFixed = settings.blockInfoPosition.is("Fixed");
        // The argument is true only while the HUD is being edited with the Fixed position chosen.
        BlockInfo target = blockSource.apply(HudOverlay.editing() && blockFixed);
        // A null target keeps the previous block, so the fading card still has contents to show.
        if (target != null) lastBlock = target;
        blockAppear.target = target != null ? 1 : 0;
        // Cleared every update so that springs() adds blockX and blockY only on frames where
        // aimBlock set them.
        following = false;
        if (lastBlock != null) {
            blockW.target = blockWidth(lastBlock, c.dark());
            if (!blockFixed) {
                aimBlock(c.g(), c.delta(), c.dark(), target != null);
                following = true;
            }
        }
    }

    @Override public void springs(List<Spring> out) {
        out.add(blockAppear);
        out.add(blockW);
        if (following) {
            out.add(blockX);
            out.add(blockY);
        }
    }

    /** Drawn even when there is no player. */
    @Override public boolean needsPlayer() { return false; }

    @Override public void draw(HudContext c) {
        k = c.k();
        int gw = c.gw(), gh = c.gh();
        if (lastBlock != null && blockAppear.x > 0.02) {
            // While the width spring is still below 1, it jumps straight to its target so the card
            // does not grow from zero width.
            if (blockW.x < 1) blockW.snap(blockW.target);
            float w = blockW.xf();
            float h = blockHeight(lastBlock);

            // In Fixed mode the default spot is 24·k right of and below the screen centre,
            // adjusted by place; otherwise the animated follow position is used.
            float[] at = blockFixed
                    ? ctx.place("blockinfo", gw / 2f + 24f * k, gh / 2f + 24f * k, w, h, gw, gh)
                    : new float[] {blockX.xf(), blockY.xf()};
            blockCard(c.g(), lastBlock, Math.max(0, Math.min(1, blockAppear.xf())), at, w, h, c.dark());
        } else if (blockAppear.x <= 0.02) {
            lastBlock = null;
            blockPlaced = false;
        }
    }

    /** The block's detail lines below the headline: the mining line, then the details. */
    private List<String> blockLines(BlockInfo b) {
        List<String> lines = new ArrayList<>(4);
        // Null lines are left out, so a block with neither a mining line nor details yields an
        // empty list.
        for (String s : new String[] {b.mining(), b.details()}) if (s != null) lines.add(s);
        return lines;
    }

    private float blockWidth(BlockInfo b, boolean dark) {
        float textW = ui.textWidth(b.name(), Fonts.SEMIBOLD, 10.5f);
        if (b.coords() != null)
            textW = Math.max(textW, ui.textWidth(b.name(), Fonts.SEMIBOLD, 10.5f)
                    + 8f + ui.textWidth(b.coords(), Fonts.MEDIUM, 8f));
        for (String text : blockLines(b))
            textW = Math.max(textW, ui.textWidth(text, Fonts.MEDIUM, 8.5f));
        // Text width is the widest of the name, the name plus an 8-unit gap plus the coordinates,
        // and each detail line. Padding, icon and gap add 8·2 + 20 + 8 = 44. For a 60-wide name
        // with 40-wide coordinates: 60 + 8 + 40 = 108, and 108 + 44 = 152, times k.
        return (BLOCK_PAD * 2 + BLOCK_ICON + 8f + textW) * k;
    }

    private float blockHeight(BlockInfo b) {
        // The body is at least the icon height. With no lines it is max(20, 13) = 20, so the
        // height is 36·k; with two lines it is 13 + 22 = 35, giving 51·k.
        float body = Math.max(BLOCK_ICON, 13 + blockLines(b).size() * 11f);
        return (BLOCK_PAD * 2 + body) * k;
    }

    private void aimBlock(GuiGraphicsExtractor g, DeltaTracker delta, boolean dark, boolean live) {
        if (ctx.projection() == null || !ctx.projection().ready() || lastBlock == null) return;
        int gw = g.guiWidth(), gh = g.guiHeight();
        // Placement uses the target width, or computes it if the target is still zero, so the card
        // is placed for its final size rather than the width in mid-animation.
        float w = (blockW.target == 0) ? blockWidth(lastBlock, dark) : (float) blockW.target;
        float h = blockHeight(lastBlock);
        Vec3 c = Vec3.atCenterOf(lastBlock.pos());
        float[] screen = ctx.projection().toScreen(c.x, c.y, c.z, gw, gh);
        // If the block centre cannot be projected, the card fades out instead of moving.
        if (screen == null) {
            blockAppear.target = 0;
            return;
        }
        // The projected radius, never below 8, keeps the card clear of the block before the EDGE
        // gap is added.
        float size = Math.max(8f, ctx.projection().screenRadius(c.x, c.y, c.z, 0.55, gw, gh));
        // Past 62% of the width the card flips to the block's left side. For example, with gw =
        // 400, any block right of x = 248 gets its card on the left.
        boolean rightSide = screen[0] > gw * 0.62f;
        float x = rightSide ? screen[0] - size - EDGE * k - w : screen[0] + size + EDGE * k;
        float y = screen[1] - h / 2f;
        // Both coordinates are clamped to stay at least 4·k inside the screen.
        x = Math.max(4f * k, Math.min(gw - w - 4f * k, x));
        y = Math.max(4f * k, Math.min(gh - h - 4f * k, y));
        // On first placement or while nearly invisible, the springs snap so the card appears
        // beside the block. After that only a live target moves them, so a fading card stays where
        // it was.
        if (!blockPlaced || blockAppear.x < 0.02) {
            blockX.snap(x);
            blockY.snap(y);
            blockPlaced = true;
        } else if (live) {
            blockX.target = x;
            blockY.target = y;
        }
    }

    private void blockCard(GuiGraphicsExtractor g, BlockInfo b, float t, float[] pos, float w, float h, boolean dark) {
        float scale = 0.7f + 0.3f * t;
        // As t goes from 0 to 1 the card grows from 70% to full height about its centre and slides
        // in from 14·k to the right.
        float x = pos[0] + (1f - t) * 14f * k;
        float y = pos[1] + h / 2f - h * scale / 2f;
        float hh = h * scale;
        float r = 7f * k;

        ui.alpha(t);
        if (dark) ctx.panel(x, y, w, hh, r, k);
        else ui.glass(x, y, w, hh, 12f * k);
        ui.alpha(1f);
        if (dark) ctx.gradientLine(k, g, x + 6f * k, y, w - 12f * k, 1.2f * k, 0.2, Math.round(t * 255));
        // The contents appear only from t = 0.35, and f remaps 0.35 to 1 onto 0 to 1; for example,
        // t = 0.675 gives f = 0.5.
        if (t < 0.35f) return;

        float f = (t - 0.35f) / 0.65f;
        float iconX = x + BLOCK_PAD * k;
        // Measured from pos[1] rather than the scaled y, so the contents do not move with the
        // height animation.
        float iconY = pos[1] + BLOCK_PAD * k;
        float icon = BLOCK_ICON * k;

        ui.fill(iconX - 2f * k, iconY - 2f * k, icon + 4f * k, icon + 4f * k, 6f * k, HudParts.fade(0x1fffffff, f));
        if (!b.icon().isEmpty()) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(iconX + 2f * k, iconY + 2f * k);
            // icon / BLOCK_ICON equals k, so the item is drawn at k times its own size.
            pose.scale(icon / BLOCK_ICON, icon / BLOCK_ICON);
            g.item(b.icon(), 0, 0);
            pose.popMatrix();
        }

        float textX = iconX + icon + 8f * k;
        float rightEdge = x + w - BLOCK_PAD * k;
        ui.textMiddle(b.name(), textX, iconY + 5f * k, 10.5f * k, HudParts.fade(0xffffffff, f), Fonts.SEMIBOLD);
        if (b.coords() != null) {
            float coordsW = ui.textWidth(b.coords(), Fonts.MEDIUM, 8f * k);
            // The coordinates are right-aligned against the inner padding edge, on the same line
            // as the name.
            ui.textMiddle(b.coords(), rightEdge - coordsW, iconY + 5.5f * k, 8f * k, HudParts.fade(0x8cffffff, f), Fonts.MEDIUM);
        }

        float lineY = iconY + 5f * k + 12f * k;
        for (String text : blockLines(b)) {
            // The mining line is picked out by reference, because blockLines adds the record's own
            // String objects.
            if (text == b.mining()) {
                int accent = b.miningGood() ? 0xffffffff : 0xffff8a80;
                // A green dot marks good mining and a red dot marks bad, with the text tinted to
                // match.
                ui.fill(textX, lineY - 2f * k, 4f * k, 4f * k, 2f * k, HudParts.fade(b.miningGood() ? 0xff34c759 : 0xffff453a, f));
                ui.textMiddle(text, textX + 7f * k, lineY, 8.5f * k, HudParts.fade(accent, f), Fonts.MEDIUM);
            } else {
                ui.textMiddle(text, textX, lineY, 8.5f * k, HudParts.fade(0xccffffff, f), Fonts.MEDIUM);
            }
            lineY += 11f * k;
        }
    }

}
