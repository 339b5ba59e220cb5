/*
 * Draws a floating card for the current combat target, in a dark or a glass style, with an
 * optional panel of worn gear and status effects hanging below it. update reads the target and its
 * entity from the two suppliers and keeps the last non-null pair, so the card can still fade out
 * after the target is gone. It also sets the appear spring's goal and, in Follow-target mode, aims
 * the position springs at the target's projected head. draw reserves the panel height first,
 * places the card from the springs or through ctx.place, and then paints the chosen style and the
 * panel. The eased health values and cached label strings carry over between frames.
 */
package nz.telnevio.client.hud;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.util.TargetEffects;

import org.joml.Matrix3x2fStack;

/** The floating enemy card, glass or dark. In Follow-target mode the card sits beside the
 *  target's projected head; a panel of armor pieces and effects can hang below the card. */
final class TargetWidget implements HudWidget {

    /**
     * Base card size in unscaled GUI units. The dark card multiplies it by the HUD scale, and the
     * glass card uses it as-is inside its own scaled transform.
     */
    private static final float CARD_W = 168;
    private static final float CARD_H = 54;
    private static final float EDGE = 10;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;

    /**
     * The card uses cardAppear.x as its visibility from 0 to 1, and update sets the target to 1 or
     * 0. The glass and dark styles both derive their slide, scale and alpha from it.
     */
    private final Spring cardAppear = new Spring(0.0, 200.0, 16.0);
    private final Spring cardX = new Spring(0.0, 240.0, 24.0);
    private final Spring cardY = new Spring(0.0, 240.0, 24.0);
    /**
     * Stays false until the first aimCard call, which forces a snap so the card does not glide in
     * from the springs' starting position of 0.
     */
    private boolean cardPlaced;

    /**
     * The default suppliers return null, so the card never appears until setSource is called.
     */
    private Supplier<TargetInfo> targetSource = () -> null;
    private Supplier<LivingEntity> entitySource = () -> null;
    /**
     * These are only overwritten with non-null data, so they still hold the last target while the
     * card animates out.
     */
    private TargetInfo lastTarget;
    private LivingEntity lastEntity;

    /**
     * shownHealth eases toward the real health. trailHealth lags behind it in the dark card, so
     * recent damage shows as a lighter band.
     */
    private float shownHealth;
    private float trailHealth;
    private boolean aiming;
    /**
     * Recomputed in each draw before placement. Both card painters and targetPanel read it, and a
     * value of 0 means no panel is drawn.
     */
    private float cardExtra;
    private float scale = 1f;

    TargetWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    void setSource(Supplier<TargetInfo> source) { this.targetSource = source; }
    void setEntitySource(Supplier<LivingEntity> source) { this.entitySource = source; }

    /** Whether the given entity is currently this card's subject with the armor panel visible. */
    boolean isShowing(LivingEntity entity) {
        // Compares entities by identity. The 0.5 threshold counts the card as showing only once it
        // is at least half faded in.
        return entity == lastEntity && settings.targetHud.get()
                && settings.targetArmor.get() && cardAppear.x > 0.5;
    }

    @Override public String id() { return "target"; }
    @Override public String title() { return "Target HUD"; }

    @Override
    public void update(HudContext c) {
        this.scale = c.k();
        // Turning the HUD setting off makes info null, so the card fades out instead of vanishing
        // at once.
        TargetInfo info = settings.targetHud.get() ? targetSource.get() : null;
        if (info != null) {
            this.lastTarget = info;
            // The entity may be null even when info is not. Every later use of lastEntity checks
            // for that.
            this.lastEntity = entitySource.get();
        }
        cardAppear.target = info != null ? 1 : 0;

        // This tests lastTarget rather than info, so the card keeps tracking the head while it
        // fades out.
        aiming = lastTarget != null && settings.targetPosition.is("Follow target");
        if (aiming) aimCard(c.g(), c.delta(), c.dark());
    }

    @Override
    public void springs(List<Spring> into) {
        into.add(cardAppear);
        // The position springs are only handed out while aiming, so they do not animate in the
        // fixed-position mode.
        if (aiming) { into.add(cardX); into.add(cardY); }
    }

    @Override
    public boolean wanted(HudContext c) {
        // The widget drops out once the fade-out drops below 0.02, not at exactly 0.
        return lastTarget != null && cardAppear.x > 0.02;
    }

    @Override
    public boolean needsPlayer() { return false; }

    @Override
    public void draw(HudContext c) {
        this.scale = c.k();
        GuiGraphicsExtractor g = c.g();
        int gw = c.gw();
        int gh = c.gh();
        boolean dark = c.dark();
        float dt = (float) c.frameDelta();
        boolean follow = settings.targetPosition.is("Follow target");

        float cardW = dark ? CARD_W * scale : CARD_W * scale;
        // The dark card is 44 tall when the armor panel is on, because the gear row moves into the
        // panel, and 58 tall otherwise.
        float cardH = dark ? (settings.targetArmor.get() ? 44 : 58) * scale : CARD_H * scale;
        // This must run before placement so ctx.place reserves the card and panel height together.
        cardExtra = targetPanelHeight(lastEntity, cardW);

        // Without follow mode, the default spot is the right edge, centered on the combined
        // height. For example, with gh=270, cardH=54 and no panel, y = 135 - 27 = 108.
        float[] card = follow
                ? new float[]{cardX.xf(), cardY.xf()}
                : ctx.place("target", gw - cardW - 7 * scale,
                        gh / 2f - (cardH + cardExtra) / 2f, cardW, cardH + cardExtra, gw, gh);

        if (dark) darkCard(g, lastTarget, lastEntity, cardAppear.xf(), dt, card);
        else glassCard(g, lastTarget, cardAppear.xf(), dt, card);
        float appear = cardAppear.xf();
        // Matches each style's slide-in offset so the panel travels with the card: 18 scaled units
        // from the right for dark, 24 from the left for glass.
        float panelX = dark ? card[0] + (1 - appear) * 18 * scale : card[0] - (1 - appear) * 24 * scale;
        targetPanel(g, lastEntity, panelX, card[1] + cardH, cardW, appear);
    }

    /** Anchors the target card beside the entity's projected head, clamped so it never runs
     *  off-screen; snaps on first placement or while hidden, otherwise follows smoothly. */
    private void aimCard(GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta, boolean dark) {
        int gw = g.guiWidth();
        int gh = g.guiHeight();
        float cw = dark ? CARD_W * scale : CARD_W * scale;
        float ch = dark ? 58 * scale : CARD_H * scale;
        // Fallback position just right of the screen center, used when the head cannot be
        // projected.
        float tx = gw / 2f + 36 * scale;
        float ty = gh / 2f - ch / 2f;
        if (lastEntity != null && ctx.projection() != null && ctx.projection().ready()) {
            float pt = delta.getGameTimeDeltaPartialTick(false);
            net.minecraft.world.phys.Vec3 p = lastEntity.getPosition(pt);
            // The anchor point is 60% of the way up the bounding box.
            double headY = p.y + lastEntity.getBbHeight() * 0.6;
            float[] head = ctx.projection().toScreen(p.x, headY, p.z, gw, gh);
            if (head != null) {
                // The projected radius has a floor of 10, so a distant target does not put the
                // card right on top of it.
                float rad = Math.max(10, ctx.projection().screenRadius(
                        p.x, headY, p.z, lastEntity.getBbWidth() * 0.6, gw, gh));
                // Picks a side. With gw=400 the cutoff is 248, so a head at x=300 gets the card on
                // its left at 300 - rad - 12*scale - cw.
                boolean right = head[0] <= gw * 0.62f;
                tx = right ? head[0] + rad + 12 * scale : head[0] - rad - 12 * scale - cw;
                ty = head[1] - ch / 2f;
            }
        }
        // Keeps a 4*scale margin. If the card is wider than the screen minus the margins, the
        // outer max wins and the card pins to the left margin.
        tx = Math.max(4 * scale, Math.min(gw - cw - 4 * scale, tx));
        ty = Math.max(4 * scale, Math.min(gh - ch - 4 * scale, ty));
        // Snaps instead of gliding on first use or while nearly hidden, so a new target's card
        // does not sweep across from the old spot.
        if (!cardPlaced || cardAppear.x < 0.02) {
            this.cardX.snap(tx);
            this.cardY.snap(ty);
            this.cardPlaced = true;
        } else {
            this.cardX.target = tx;
            this.cardY.target = ty;
        }
    }

    /* Cached text for the card's numbers, rebuilt only when the rounded value changes. */
    private long distKey = Long.MIN_VALUE;
    private String distShown = "";
    private long hpKey = Long.MIN_VALUE;
    private String hpShown = "";
    private long absKey = Long.MIN_VALUE;
    private String absShown = "";
    /**
     * Math.round of a float returns an int, so no key can ever equal Long.MIN_VALUE and the first
     * call always formats. That holds even when the distance and ping match their 0 defaults.
     */
    private long metaHp = Long.MIN_VALUE;
    private long metaDist;
    private int metaPing;
    private String metaShown = "";

    private String distanceText(float m) {
        // The key counts tenths. For example, 12.34 gives key 123, and the string is rebuilt only
        // when the value moves into another tenth such as 124.
        long k = Math.round(m * 10);
        if (k != distKey) { distKey = k; distShown = String.format(java.util.Locale.ROOT, "%.1fm", m); }
        return distShown;
    }

    private String healthText(float hp) {
        long k = Math.round(hp * 10);
        if (k != hpKey) { hpKey = k; hpShown = String.format(java.util.Locale.ROOT, "%.1f", hp); }
        return hpShown;
    }

    private String absorptionText(float abs) {
        // Absorption is keyed on whole points, matching the "+%.0f" format.
        long k = Math.round(abs);
        if (k != absKey) { absKey = k; absShown = String.format(java.util.Locale.ROOT, "+%.0f", abs); }
        return absShown;
    }

    private String metaText(float hp, float dist, int ping) {
        long qh = Math.round(hp * 10);
        long qd = Math.round(dist * 10);
        if (qh != metaHp || qd != metaDist || ping != metaPing) {
            metaHp = qh;
            metaDist = qd;
            metaPing = ping;
            metaShown = String.format(java.util.Locale.ROOT, "%.1f hp   %.1f m   %d ms", hp, dist, ping);
        }
        return metaShown;
    }

    private void darkCard(GuiGraphicsExtractor g, TargetInfo t, LivingEntity ent,
                          float a, float dt, float[] card) {
        // The floor of 1 keeps the health fractions below finite when maxHealth is 0.
        float max = Math.max(t.maxHealth(), 1);
        // Frame-rate-aware easing. With dt=0.05 the shown value closes 60% of the gap; with dt of
        // 1/12 or more it jumps straight to the real health.
        this.shownHealth += (t.health() - shownHealth) * Math.min(1, dt * 12);
        // The trail jumps up at once on healing but decays toward the shown health at about 2.2
        // per second, which leaves a visible damage band.
        if (trailHealth < shownHealth) trailHealth = shownHealth;
        else trailHealth += (shownHealth - trailHealth) * Math.min(1, dt * 2.2f);

        float w = CARD_W * scale;
        float base = (settings.targetArmor.get() ? 44 : 58) * scale;
        // At a=0 the card sits 18 scaled units to the right and slides in as a rises.
        float x = card[0] + (1 - a) * 18 * scale;
        float y = card[1];
        float rad = 7 * scale;
        // The alpha applies only to the background panel. Later elements fade through
        // HudParts.fade or the al byte instead.
        ui.alpha(a);
        ctx.panel(x, y, w, base + cardExtra, rad, scale);
        ui.alpha(1);
        int al = Math.round(a * 255);
        ctx.gradientLine(scale, g,x + 6 * scale, y, w - 12 * scale, 1.2f * scale, 0.5, al);

        float face = 34 * scale;
        float fx = x + 8 * scale;
        float fy = y + 8 * scale;
        // Hurt flash behind the face. With hurtTime 10 and a=1 the red alpha is 200, and it fades
        // linearly as hurtTime counts down.
        if (ent != null && ent.hurtTime > 0) {
            int red = Math.round(a * (ent.hurtTime / 10f) * 200);
            Draw2D.rect(g, fx - 1, fy - 1, fx + face + 1, fy + face + 1, (red << 24) | 0xFF3B30);
        }
        // The player face is drawn at 32 pixels and scaled by the pose so it fills the face box.
        if (t.skin() != null) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(fx, fy);
            pose.scale(face / 32, face / 32);
            net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(g, t.skin(), 0, 0, 32);
            pose.popMatrix();
        } else {
            ui.fill(fx, fy, face, face, 5 * scale, 0x33FFFFFF);
            if (ent != null) {
                // The mob head waits until the card is 40% faded in.
                if (a > 0.4f) HudParts.mobHead(g, ent, fx, fy, face);
            } else {
                // Shows the name's first letter as a placeholder, which assumes the name is
                // non-empty.
                ui.textMiddle(t.name().substring(0, 1).toUpperCase(java.util.Locale.ROOT),
                        fx + face / 2 - 3.5f * scale, fy + face / 2, 14 * scale, HudParts.fade(0xFFFFFFFF, a), Fonts.SEMIBOLD);
            }
        }

        float tx = fx + face + 8 * scale;
        float rx = x + w - 8 * scale;
        ui.text(t.name(), tx, y + 7 * scale, 10.5f * scale, HudParts.fade(0xFFFFFFFF, a), Fonts.SEMIBOLD);
        float nameW = ui.textWidth(t.name(), Fonts.SEMIBOLD, 10.5f * scale);
        HudParts.pops(ui, g, ent, tx + nameW + 5 * scale, y + 7 * scale + 6.5f * scale, scale, a);

        String dist = distanceText(t.distance());
        ui.text(dist, rx - ui.textWidth(dist, Fonts.MEDIUM, 9 * scale), y + 8 * scale, 9 * scale,
                HudParts.fade(0x99FFFFFF, a), Fonts.MEDIUM);

        float bx = tx;
        float by = y + 22 * scale;
        float bw = rx - tx;
        float bh = 4.5f * scale;
        // Both fractions are clamped to 0..1, so overheal or negative health cannot overrun the
        // bar.
        float f = Math.max(0, Math.min(1, shownHealth / max));
        float tf = Math.max(0, Math.min(1, trailHealth / max));
        // The bar is drawn in three layers: a faint track at alpha 40, the damage trail at 150,
        // then the segmented live fill over both.
        Draw2D.rect(g, bx, by, bx + bw, by + bh, (Math.round(a * 40) << 24) | 0xFFFFFF);
        Draw2D.rect(g, bx, by, bx + bw * tf, by + bh, (Math.round(a * 150) << 24) | 0xFFFFFF);
        // Segments are about 3*scale wide. With bw=100, f=0.5 and scale 1, 50/3 rounds to 17
        // segments. Theme colors run from 0 up to just under 0.5 along the fill, and the extra 0.5
        // width on each segment hides seams.
        int segs = Math.max(1, Math.round((bw * f) / (3f * scale)));
        for (int i = 0; i < segs; i++) {
            float s = bx + bw * f * i / segs;
            float e = bx + bw * f * (i + 1) / segs + 0.5f;
            Draw2D.rect(g, s, by, e, by + bh, (al << 24) | Theme.rgb(Theme.color(i * 0.5 / segs)));
        }

        String hp = healthText(shownHealth);
        ui.text(hp, bx, by + bh + 3 * scale, 9 * scale, HudParts.fade(0xFFFFFFFF, a), Fonts.SEMIBOLD);
        float hpW = ui.textWidth(hp, Fonts.SEMIBOLD, 9 * scale);
        if (ent != null && ent.getAbsorptionAmount() > 0) {
            String abs = absorptionText(ent.getAbsorptionAmount());
            ui.text(abs, bx + hpW + 3 * scale, by + bh + 3 * scale, 9 * scale, HudParts.fade(0xFFFFD60A, a), Fonts.SEMIBOLD);
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            // Compares both sides' health plus absorption, and a tie counts as winning.
            boolean winning = mc.player.getHealth() + mc.player.getAbsorptionAmount()
                    >= t.health() + (ent == null ? 0 : ent.getAbsorptionAmount());
            String verdict = winning ? "WINNING" : "LOSING";
            ui.text(verdict, rx - ui.textWidth(verdict, Fonts.SEMIBOLD, 8.5f * scale),
                    by + bh + 3.5f * scale, 8.5f * scale, HudParts.fade(winning ? 0xFF34C759 : 0xFFFF453A, a), Fonts.SEMIBOLD);
        }

        // The inline gear row appears only when the armor panel is off, so worn items are never
        // shown twice.
        if (ent != null && !settings.targetArmor.get()) {
            float is = 0.62f * scale;
            float sx = tx;
            // Places the row 7*scale above the card's bottom. 16*is is the scaled item height.
            float sy = y + base - 7 * scale - 16 * is;
            net.minecraft.world.item.ItemStack[] gear = {
                    ent.getMainHandItem(),
                    ent.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD),
                    ent.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST),
                    ent.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS),
                    ent.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET),
                    ent.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND)
            };
            Matrix3x2fStack pose = g.pose();
            for (net.minecraft.world.item.ItemStack st : gear) {
                if (!st.isEmpty()) {
                    pose.pushMatrix();
                    pose.translate(sx, sy);
                    pose.scale(is, is);
                    g.item(st, 0, 0);
                    g.itemDecorations(mc.font, st, 0, 0);
                    pose.popMatrix();
                }
                // Advances even for empty slots, so every piece keeps a fixed column.
                sx += 17 * is;
            }
        }
    }

    private void glassCard(GuiGraphicsExtractor g, TargetInfo t, float a, float dt, float[] card) {
        float max = Math.max(t.maxHealth(), 1);
        this.shownHealth += (t.health() - shownHealth) * Math.min(1, dt * 10);
        float f = Math.max(0, Math.min(1, shownHealth / max));
        // At a=0 the card is drawn at 80% width and 60% height. The y offset of (1-csy) times half
        // the height keeps it vertically centered while it grows.
        float cs = 0.8f + 0.2f * a;
        float csy = 0.6f + 0.4f * a;
        float x = card[0] - (1 - a) * 24 * scale;
        float y = card[1] + (CARD_H * scale) / 2f * (1 - csy);
        ui.transform(x, y, cs * scale, csy * scale);

        ui.alpha(Math.max(0, Math.min(1, a)));
        // Inside the transform, coordinates are unscaled card units, so cardExtra, which is in
        // scaled pixels, is divided back by scale.
        ui.glass(0, 0, CARD_W, CARD_H + cardExtra / scale, 14);
        ui.fill(0, 0, CARD_W, CARD_H + cardExtra / scale, 14, ctx.smoke());

        float s = 34;
        if (t.skin() != null) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // The face is drawn through the raw pose, outside ui's transform, so its origin is
            // mapped to screen space with mapX and mapY.
            pose.translate(ui.mapX(10), ui.mapY(10));
            pose.scale(s * cs * scale / 32, s * csy * scale / 32);
            net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(g, t.skin(), 0, 0, 32);
            pose.popMatrix();
        } else {
            ui.fill(10, 10, s, s, 9, 0x33FFFFFF);
            if (lastEntity == null) {
                ui.textMiddle(t.name().substring(0, 1).toUpperCase(java.util.Locale.ROOT),
                        10 + s / 2 - 4, 10 + s / 2, 14, 0xFFFFFFFF, Fonts.SEMIBOLD);
            }
        }

        float tx = 10 + s + 8;
        ui.text(t.name(), tx, 9, 11, 0xFFFFFFFF, Fonts.SEMIBOLD);
        float nameW = ui.textWidth(t.name(), Fonts.SEMIBOLD, 11);
        // The pops anchor is captured in screen space before resetTransform, because HudParts.pops
        // draws after the reset.
        float popsX = ui.mapX(tx + nameW + 5);
        float popsY = ui.mapY(9 + 6.5f);
        float barW = CARD_W - tx - 10;
        ui.fill(tx, 25, barW, 4.5f, 2.25f, 0x5914181E);
        // The fill color moves from red at empty to green at full health in step with the fraction
        // f.
        ui.fill(tx, 25, barW * f, 4.5f, 2.25f, Ui.lerpColor(0xFFFF453A, 0xFF34C759, f));
        String meta = metaText(shownHealth, t.distance(), t.ping());
        ui.text(meta, tx, 34, 9.5f, 0xE0FFFFFF, Fonts.MEDIUM);

        // The mob-head box is also mapped while the transform is still active, then drawn after
        // the reset.
        float fx0 = ui.mapX(10);
        float fy0 = ui.mapY(10);
        float fs = ui.mapX(10 + s) - fx0;
        ui.resetTransform();
        ui.alpha(1);
        if (t.skin() == null && lastEntity != null && a > 0.4f) {
            HudParts.mobHead(g, lastEntity, fx0, fy0, fs);
        }
        HudParts.pops(ui, g, lastEntity, popsX, popsY, csy * scale, a);
    }

    /** Panel height below the card: armor row (when enabled) plus effect rows for the given width. */
    private float targetPanelHeight(LivingEntity ent, float w) {
        if (ent == null) {
            return 0;
        }
        boolean armor = settings.targetArmor.get();
        int effCount = settings.targetEffects.get() ? TargetEffects.of(ent).size() : 0;
        if (!armor && effCount == 0) {
            return 0;
        }
        // Effects sit in 30*scale-wide columns. For example, with w=168 and scale 1 there are 5
        // columns, 7 effects need 2 rows, and with armor on the height is 4+20+40+2 = 66.
        int cols = Math.max(1, (int) ((w - 12 * scale) / (30 * scale)));
        int rows = effCount == 0 ? 0 : (effCount + cols - 1) / cols;
        return 4 * scale + (armor ? 20 * scale : 0) + rows * 20 * scale + 2 * scale;
    }

    private void targetPanel(GuiGraphicsExtractor g, LivingEntity ent,
                             float x, float y, float w, float a) {
        if (ent == null || a < 0.02f) return;
        // Skipping when cardExtra is 0 keeps the panel consistent with the height reserved in
        // draw.
        if (cardExtra <= 0) return;
        boolean armor = settings.targetArmor.get();
        java.util.List<TargetEffects.Shown> effects = settings.targetEffects.get()
                ? TargetEffects.of(ent) : java.util.List.of();
        if (!armor && effects.isEmpty()) return;

        float iconSize = 17 * scale;
        float cell = 20 * scale;
        int cols = Math.max(1, (int) ((w - 12 * scale) / (30 * scale)));
        int rows = effects.isEmpty() ? 0 : (effects.size() + cols - 1) / cols;
        float px = x;

        // Divider line whose thickness never drops below 0.6 at small scales.
        ui.fill(px + 9 * scale, y, w - 18 * scale, Math.max(0.6f, 0.6f * scale), 0, HudParts.fade(0x24FFFFFF, a));
        float ry = y + 4 * scale;
        if (armor) {
            float cx = px + 8 * scale;
            for (net.minecraft.world.entity.EquipmentSlot slot : HudParts.WORN) {
                // Adds a small gap before the main-hand slot to set it apart from the armor
                // pieces.
                if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) cx += 5 * scale;
                net.minecraft.world.item.ItemStack stack = ent.getItemBySlot(slot);
                // A held totem gets a gold-tinted cell in place of the neutral one.
                boolean totem = stack.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING);
                ui.fill(cx, ry, iconSize - 2 * scale, iconSize - 2 * scale, 4 * scale,
                        HudParts.fade(totem ? 0x48E9B949 : 0x16FFFFFF, a));
                if (!stack.isEmpty()) {
                    HudParts.item(g, stack, cx + 1 * scale, ry + 0.5f * scale, iconSize - 4 * scale);
                    HudParts.durability(ui, scale, stack, cx, ry, iconSize, a);
                }
                cx += iconSize;
            }
            // The armor score is shown only when the entity is a Player.
            if (ent instanceof net.minecraft.world.entity.player.Player p) {
                String score = String.valueOf(p.getArmorValue());
                float tw = ui.textWidth(score, Fonts.SEMIBOLD, 8.5f * scale);
                float sx = px + w - 9 * scale - tw;
                Icons.draw(g, Icons.Icon.SHIELD, sx - 6 * scale, ry + iconSize / 2 - 1 * scale, 8.5f * scale, HudParts.fade(0xFF9CC8FF, a));
                ui.textMiddle(score, sx, ry + iconSize / 2 - 1 * scale, 8.5f * scale, HudParts.fade(0xF0FFFFFF, a), Fonts.SEMIBOLD);
            }
            ry += cell;
        }
        for (int i = 0; i < effects.size(); i++) {
            TargetEffects.Shown eff = effects.get(i);
            float ex = px + 8 * scale + (i % cols) * 30 * scale;
            // Effects fill rows left to right with a row height of cell, starting below the armor
            // row when one was drawn.
            float ey = ry + (i / cols) * cell;
            boolean bad = !eff.effect().value().isBeneficial();
            ui.fill(ex, ey, 27 * scale, iconSize - 2 * scale, 4 * scale, HudParts.fade(bad ? 0x30FF453A : 0x1CFFFFFF, a));
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(ex + 1.5f * scale, ey + 1 * scale);
            float s = (iconSize - 4 * scale) / 18f;
            pose.scale(s, s);
            g.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                    net.minecraft.client.gui.Hud.getMobEffectSprite(eff.effect()), 0, 0, 18, 18, HudParts.fade(0xFFFFFFFF, a));
            pose.popMatrix();
            // The default label is a Roman numeral for the level. A known duration replaces it:
            // 2500 ticks gives 125 seconds, shown as "2m", and 900 ticks shows as "45s".
            String level = eff.level() > 1 ? HudParts.roman(eff.level()) : eff.level() == 1 ? "I" : "";
            if (eff.ticks() >= 0) {
                int secs = eff.ticks() / 20;
                level = secs >= 60 ? (secs / 60) + "m" : secs + "s";
            }
            if (!level.isEmpty()) {
                ui.textMiddle(level, ex + iconSize - 1 * scale, ey + (iconSize - 2 * scale) / 2f, 6.5f * scale, HudParts.fade(0xE6FFFFFF, a), Fonts.SEMIBOLD);
            }
        }
    }
}
