/*
 * Collects living, non-spectator players within the enemyRange setting, other than the local
 * player. It skips friends when enemyFriends is off, and skips anyone the target widget reports as
 * showing. It sorts them nearest-first and draws up to enemyCount rows in one panel, positioned
 * through the shared layout. In edit mode with nobody nearby, the local player is drawn as a
 * single preview row so the box can still be placed and resized. All sizes derive from the
 * widget's scale, which draw copies from the context before any drawing happens.
 */
package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

import org.joml.Matrix3x2fStack;

/** Nearby players not already on the target card: face, distance, hurt
 *  flash, health+absorption bar, worn equipment with durability, totem glow, and a
 *  friend-name tint. */
final class EnemiesWidget implements HudWidget {

    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;
    private final TargetWidget target;
    /**
     * Refreshed from the context at the start of every draw and multiplied into every size in
     * enemies and enemyRow, so it must be set before either of them runs.
     */
    private float scale = 1f;

    /**
     * The target widget is consulted per player so that someone already on the target card is
     * never listed here a second time.
     */
    EnemiesWidget(HudContext ctx, TargetWidget target) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
        this.target = target;
    }

    @Override
    public String id() {
        return "enemies";
    }

    @Override
    public String title() {
        return "Enemy armor";
    }

    @Override
    public boolean wanted(HudContext c) {
        // Visibility follows the enemyArmor setting alone; the passed context is not consulted.
        return settings.enemyArmor.get();
    }

    @Override
    public void draw(HudContext c) {
        // Reading k() each frame picks up resizes made in the layout editor without rebuilding the
        // widget.
        scale = c.k();
        enemies(c.g(), c.mc(), c.dark(), c.gw(), c.gh());
    }

    // ---- Basic: nearest nearby players (optionally excluding friends; never the current target) -

    private void enemies(GuiGraphicsExtractor g, Minecraft mc, boolean dark, int gw, int gh) {
        // Distances are compared in blocks, and the same value, rounded, appears in the header,
        // e.g. 8.0 shows as "8m".
        double range = settings.enemyRange.get();
        List<Player> near = new ArrayList<>();
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == mc.player || !p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (p.distanceTo(mc.player) > range) {
                continue;
            }
            // Friends are dropped only when enemyFriends is off and a FriendManager has been set;
            // a null manager lets everyone through.
            if (!settings.enemyFriends.get() && ctx.friends() != null
                    && ctx.friends().isFriend(p.getGameProfile().name())) {
                continue;
            }
            if (target.isShowing(p)) {
                continue;
            }
            near.add(p);
        }
        // The preview row exists only so the panel has a size while editing; it is the local
        // player, not a real entry.
        boolean preview = near.isEmpty() && HudOverlay.editing();
        if (preview) {
            near.add(mc.player);
        }
        if (near.isEmpty()) {
            return;
        }
        // Sorting happens after filtering, so the row cap below keeps the nearest players, e.g.
        // the 3 closest of 5.
        near.sort(Comparator.comparingDouble(p -> p.distanceTo(mc.player)));
        int rows = Math.min(near.size(), settings.enemyCount.getInt());

        float w = 188f * scale;
        float head = 20f * scale;
        float row = 46f * scale;
        // Header plus one fixed-height row each plus a small bottom margin, e.g. at scale 1 with 3
        // rows: 20 + 3*46 + 2 = 160.
        float h = head + rows * row + 2f * scale;
        // The default spot hugs the right edge with a 7-unit margin and is vertically centred; the
        // layout may return a stored position instead.
        float[] pos = ctx.place("enemies", gw - w - 7f * scale, gh / 2f - h / 2f, w, h, gw, gh);
        float x = pos[0];
        float y = pos[1];
        if (dark) {
            ctx.panel(x, y, w, h, 7f * scale, scale);
        } else {
            ui.glass(x, y, w, h, 13f * scale);
        }
        Icons.draw(g, Icons.Icon.CROSSHAIR, x + 12f * scale, y + 11f * scale, 9.5f * scale, 0xFF000000 | Theme.rgb(Theme.color(0.0)));
        ui.textMiddle("NEARBY", x + 21f * scale, y + 11f * scale, 8f * scale, 0xB0FFFFFF, Fonts.SEMIBOLD);
        // The preview row is not counted, so editing with nobody around reads "0 players".
        int inRange = preview ? 0 : near.size();
        String sub = inRange + (inRange == 1 ? " player" : " players") + " in " + Math.round(range) + "m";
        // Right-aligned by subtracting the measured width from the inner right edge.
        ui.textMiddle(sub, x + w - 9f * scale - ui.textWidth(sub, Fonts.MEDIUM, 8f * scale),
                y + 11f * scale, 8f * scale, 0x80FFFFFF, Fonts.MEDIUM);

        float ry = y + head;
        for (int i = 0; i < rows; i++) {
            // Separators go only between rows, never above the first; the height floor keeps the
            // line visible at small scales.
            if (i > 0) {
                Draw2D.rect(g, x + 9f * scale, ry, x + w - 9f * scale, ry + Math.max(0.5f, 0.5f * scale), 0x1FFFFFFF);
            }
            enemyRow(g, mc, near.get(i), x, ry, w);
            ry += row;
        }
    }

    private void enemyRow(GuiGraphicsExtractor g, Minecraft mc, Player e, float x, float y, float w) {
        float face = 24f * scale;
        float fx = x + 9f * scale;
        float fy = y + 6f * scale;
        if (e.hurtTime > 0) {
            // Alpha scales with the remaining hurt ticks, e.g. hurtTime 10 gives 200 and 5 gives
            // 100, then is shifted into the top byte of the colour.
            int a = Math.round(e.hurtTime / 10f * 200f);
            ui.fill(fx - 1.5f * scale, fy - 1.5f * scale, face + 3f * scale, face + 3f * scale,
                    5f * scale, a << 24 | 0xFF3B30);
        }
        // Skins are only available on client player objects, so other Player types get no face.
        if (e instanceof AbstractClientPlayer ap) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(fx, fy);
            // The face is drawn at 32 units and scaled down to the row's face size; push and pop
            // keep the transform from leaking into later drawing.
            pose.scale(face / 32f, face / 32f);
            PlayerFaceExtractor.extractRenderState(g, ap.getSkin(), 0, 0, 32);
            pose.popMatrix();
        }
        float tx = fx + face + 8f * scale;
        float right = x + w - 9f * scale;
        String name = e.getName().getString();
        boolean friendly = ctx.friends() != null && ctx.friends().isFriend(name);
        ui.textMiddle(name, tx, y + 11f * scale, 10f * scale, friendly ? 0xFF7CE0A0 : 0xFFFFFFFF, Fonts.SEMIBOLD);
        HudParts.pops(ui, g, e, tx + ui.textWidth(name, Fonts.SEMIBOLD, 10f * scale) + 5f * scale,
                y + 11f * scale, 0.9f * scale, 1f);
        // The preview row shows 0.0m rather than measuring the player against itself.
        String dist = HudFormat.of("%.1fm", e == mc.player ? 0.0 : e.distanceTo(mc.player));
        ui.textMiddle(dist, right - ui.textWidth(dist, Fonts.MEDIUM, 8f * scale), y + 11f * scale,
                8f * scale, 0x99FFFFFF, Fonts.MEDIUM);

        // The number includes absorption, but the bar fraction uses plain health; cap is floored
        // at 1 so the division can't hit zero. Example: health 10, max 20, absorption 4 gives "14"
        // and a half-full bar.
        float hp = e.getHealth() + e.getAbsorptionAmount();
        float cap = Math.max(1f, e.getMaxHealth());
        float frac = Math.max(0f, Math.min(1f, e.getHealth() / cap));
        String hpS = String.valueOf(Math.round(hp));
        String arS = String.valueOf(e.getArmorValue());
        float textW = 11f * scale + ui.textWidth(hpS, Fonts.SEMIBOLD, 8f * scale) + 6f * scale
                + 11f * scale + ui.textWidth(arS, Fonts.SEMIBOLD, 8f * scale);
        float by = y + 21f * scale;
        // The bar takes whatever width is left after the heart/shield text block plus a 7-unit
        // gap.
        float barW = right - tx - textW - 7f * scale;
        ui.fill(tx, by - 1.5f * scale, barW, 3f * scale, 1.5f * scale, 0x33FFFFFF);
        // The fill never shrinks below 3 units, so a nearly dead player still shows a stub; its
        // colour blends between two end colours by frac.
        ui.fill(tx, by - 1.5f * scale, Math.max(3f * scale, barW * frac), 3f * scale,
                1.5f * scale, Ui.lerpColor(0xFFFF453A, 0xFF34C759, frac));
        // Absorption is overlaid from the same start, measured against max health and capped at
        // the full bar length.
        if (e.getAbsorptionAmount() > 0f) {
            float af = Math.min(1f, e.getAbsorptionAmount() / cap);
            ui.fill(tx, by - 1.5f * scale, Math.max(3f * scale, barW * af), 3f * scale,
                    1.5f * scale, 0xC0FFD60A);
        }

        // The advance mirrors the textW terms, so the armour number ends exactly at the right
        // edge.
        float rx = right - textW;
        Icons.draw(g, Icons.Icon.HEART, rx + 4f * scale, by, 8f * scale, 0xFFFF6B7A);
        ui.textMiddle(hpS, rx + 10f * scale, by, 8f * scale, 0xF0FFFFFF, Fonts.SEMIBOLD);
        rx += 11f * scale + ui.textWidth(hpS, Fonts.SEMIBOLD, 8f * scale) + 6f * scale;
        Icons.draw(g, Icons.Icon.SHIELD, rx + 4f * scale, by, 8f * scale, 0xFF9CC8FF);
        ui.textMiddle(arS, rx + 10f * scale, by, 8f * scale, 0xF0FFFFFF, Fonts.SEMIBOLD);

        float slot = 17f * scale;
        float sx = tx;
        float sy = y + 27f * scale;
        // An extra 5-unit gap before the main hand visually separates held items from armour.
        for (EquipmentSlot sl : HudParts.WORN) {
            if (sl == EquipmentSlot.MAINHAND) {
                sx += 5f * scale;
            }
            ItemStack st = e.getItemBySlot(sl);
            boolean totem = st.is(Items.TOTEM_OF_UNDYING);
            // A totem in any slot gets a distinct tinted background.
            ui.fill(sx, sy, slot - 2f * scale, slot - 2f * scale, 4f * scale, totem ? 0x48E9B949 : 0x16FFFFFF);
            if (!st.isEmpty()) {
                HudParts.item(g, st, sx + 1f * scale, sy + 0.5f * scale, slot - 4f * scale);
                if (st.isDamageableItem() && st.getMaxDamage() > 0) {
                    // Remaining durability, e.g. 100 damage of 400 gives 0.75; the colour input is
                    // multiplied by 1.6, so 62.5% remaining or more already shows the full end
                    // colour.
                    float frac2 = 1f - (float) st.getDamageValue() / st.getMaxDamage();
                    float bw = slot - 6f * scale;
                    float pby = sy + slot - 4.2f * scale;
                    ui.fill(sx + 2f * scale, pby, bw, 1.6f * scale, 0.8f * scale, 0x50000000);
                    ui.fill(sx + 2f * scale, pby, Math.max(1.6f * scale, bw * frac2), 1.6f * scale,
                            0.8f * scale, Ui.lerpColor(0xFFFF453A, 0xFF34C759, Math.min(1f, frac2 * 1.6f)));
                } else if (st.getCount() > 1) {
                    String c = String.valueOf(st.getCount());
                    ui.text(c, sx + slot - 3f * scale - ui.textWidth(c, Fonts.SEMIBOLD, 6.5f * scale),
                            sy + slot - 9.5f * scale, 6.5f * scale, 0xFFFFFFFF, Fonts.SEMIBOLD);
                }
            }
            // Empty slots still advance, so every piece keeps a fixed column.
            sx += slot;
        }
    }

}
