/*
 * Draws a flight panel above the vanilla status bars while the player is fall-flying, or while the
 * HUD is being edited. The panel shows speed, height, vertical rate, rocket count, chestplate
 * durability, and a warning when a straight-line descent would reach the ground soon. update only
 * sets the appear target. draw samples motion while flying, so the last flight values persist
 * after landing. It rebuilds its text strings about four times a second, or when the danger state
 * flips, and reuses them between rebuilds. The default position is centred above the bars and
 * passed through the context's place method.
 */
package nz.telnevio.client.hud;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;

/** Flight deck — speed/climb, rockets, and a durability gauge. Shown in the air and when editing. */
final class ElytraWidget implements HudWidget {
    // Elytra (flight deck)
    private final Spring elytraAppear = new Spring(0, 240, 20);
    private double flightSpeed, flightClimb; // blocks/sec, sampled while actually flying
    /**
     * Starts a second in the past so the first visible draw exceeds the 250 ms interval and builds
     * the strings at once.
     */
    private long elytraAt = System.nanoTime() - 1_000_000_000L;
    /**
     * The danger state at the last rebuild; a change forces an immediate rebuild.
     */
    private boolean elytraDanger;
    private int elytraRockets;
    private String elytraTitle = "ELYTRA";
    private String elytraCount = "", elytraSpeed = "", elytraHeight = "", elytraRate = "";

    private final HudContext ctx;
    private final Ui ui;
    private final HudModule settings;

    private float k = 1f;

    ElytraWidget(HudContext ctx) {
        this.ctx = ctx;
        this.ui = ctx.ui;
        this.settings = ctx.settings;
    }

    @Override public String id() { return "elytra"; }
    @Override public String title() { return "Elytra"; }

    @Override public void update(HudContext c) {
        Minecraft mc = c.mc();
        // Visible only with the setting on, a player present, and either flight or HUD editing.
        elytraAppear.target =
                settings.elytraHud.get() && mc.player != null && (mc.player.isFallFlying() || HudOverlay.editing())
                        ? 1
                        : 0;
    }

    @Override public void springs(List<Spring> out) { out.add(elytraAppear); }

    @Override public void draw(HudContext c) {
        k = c.k();
        elytraHud(c.g(), c.mc(), c.dark(), c.gw(), c.gh());
    }

    /**
     * Top edge of the vanilla status bars (health/armor/air), leaving a 10px gap above the tallest.
     * Falls back to the default strip when the player can't be hurt.
     */
    private static float vanillaBarsTop(Minecraft mc, int gh) {
        LocalPlayer p = mc.player;
        if (p == null || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) return gh - 29;

        // Health rows hold 10 hearts of 2 health each, and row spacing shrinks as rows grow. With
        // 20 max health and no absorption there is 1 row, so health = 39, or 49 with armor. With
        // 40 total there are 2 rows: 39 + 1·max(10, 3) = 49 before armor.
        float rows = (float) Math.ceil((p.getMaxHealth() + p.getAbsorptionAmount()) / 2f / 10f);
        float health = 39 + (rows - 1)
                * Math.max(10 - ((int) rows - 2), 3) + (p.getArmorValue() > 0 ? 10 : 0);
        // The air row adds 10 only when air is below maximum or the eyes are in water.
        float status = p.getAirSupply() >= p.getMaxAirSupply() && !p.isEyeInFluid(FluidTags.WATER) ? 0 : 10;
        // For example, with gh = 240, one health row and armor: 240 − 49 − 10 = 181.
        return gh - Math.max(health, 39 + status) - 10; // leave a 10px gap above
    }

    private void elytraHud(GuiGraphicsExtractor g, Minecraft mc, boolean dark, int gw, int gh) {
        // Below the threshold nothing is sampled or drawn.
        if (elytraAppear.x < 0.02) return;
        float t = Math.max(0, Math.min(1, elytraAppear.xf()));

        LocalPlayer p = mc.player;
        Vec3 v = p.getDeltaMovement();
        boolean flying = p.isFallFlying();
        if (flying) {
            // Delta movement is per tick, and 20 ticks make a second; a length of 1.68 gives 33.6
            // blocks per second.
            flightSpeed = v.length() * 20.0;
            flightClimb = v.y * 20.0;
        }
        boolean preview = !flying && HudOverlay.editing();
        // An editing preview without flight shows fixed sample values instead of stale ones.
        double speed = preview ? 33.6 : flightSpeed;
        double climb = preview ? -2.4 : flightClimb;

        int bx = (int) Math.floor(p.getX()), bz = (int) Math.floor(p.getZ());
        double ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        double agl = Math.max(0, p.getY() - ground);
        // Project the straight-line fall to the ground (only meaningful while actually diving).
        double timeToGround = climb < -0.5 ? agl / -climb : Double.POSITIVE_INFINITY;
        boolean danger = flying && timeToGround < 2.5 && agl < 48;

        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        long now = System.nanoTime();
        if (now - elytraAt > 250_000_000L || danger != elytraDanger) { // resample ~4×/second
            elytraAt = now;
            elytraDanger = danger;
            // Count rockets across the whole inventory.
            int rockets = 0;
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.is(Items.FIREWORK_ROCKET)) rockets += stack.getCount();
            }
            elytraRockets = rockets;
            elytraCount = rockets + (rockets == 1 ? " rocket" : " rockets");
            // The countdown in the title is the value at rebuild time, not per frame.
            elytraTitle = danger ? String.format(Locale.ROOT, "PULL UP  %.1fs", timeToGround) : "ELYTRA";
            elytraSpeed = String.format(Locale.ROOT, "%.1f", speed);
            elytraHeight = String.format(Locale.ROOT, "Y %d", (int) Math.floor(p.getY()));
            elytraRate = String.format(Locale.ROOT, "%s %.1f", climb >= 0 ? "climb" : "sink", Math.abs(climb));
        }
        int rockets = elytraRockets;

        float w = 156f * k;
        float h = 62f * k;
        float r = 7f * k;
        float[] at = ctx.place(
                "elytra", gw / 2f - w / 2f, vanillaBarsTop(mc, gh) - h - 6f, w, h, gw, gh);
        // The panel slides up 12·k into place as t reaches 1.
        float x = at[0], y = at[1] + (1f - t) * 12f * k;

        // Panel in dark mode, glass panel otherwise.
        ui.alpha(t);
        if (dark) ctx.panel(x, y, w, h, r, k);
        else ctx.glassPanel(x, y, w, h, 13f * k);
        ui.alpha(1f);
        if (danger) {
            // The pulse swings between 0.55 and 1.0 at 14 radians per second, so the wash alpha
            // runs from about 35 to 64.
            float pulse = (float) (0.55 + 0.45 * Math.sin(System.nanoTime() / 1e9 * 14)); // red wash
            // The pulsing alpha goes in the top byte over a fixed red, then is faded by t.
            ui.fill(x, y, w, h, 13f * k, HudParts.fade((Math.round(64 * pulse) << 24) | 0xff3b30, t));
            ui.ring(x, y, w, h, 13f * k, 1.2f * k, HudParts.fade(0xd0ff453a, t));
        }

        int accent = 0xff000000 | Theme.rgb(Theme.color(0.0));

        // Header: title and rocket count.
        Icons.draw(g, Icons.Icon.ROCKET, x + 12f * k, y + 11f * k, 9.5f * k, HudParts.fade(danger ? 0xffff453a : accent, t));
        ui.textMiddle(elytraTitle, x + 21f * k, y + 11f * k, 8f * k, HudParts.fade(danger ? 0xffff6b5a : 0xb0ffffff, t), Fonts.SEMIBOLD);
        String count = elytraCount;
        float countW = ui.textWidth(count, Fonts.MEDIUM, 8f * k);
        ui.textMiddle(count, x + w - 9f * k - countW, y + 11f * k, 8f * k, HudParts.fade(rockets == 0 ? 0xb0ffffff : 0xe0ffffff, t), Fonts.MEDIUM);

        // Big speed readout with units.
        String speedStr = elytraSpeed;
        ui.textMiddle(speedStr, x + 11f * k, y + 31f * k, 18f * k, HudParts.fade(0xffffffff, t), Fonts.SEMIBOLD);
        float speedW = ui.textWidth(speedStr, Fonts.SEMIBOLD, 18f * k);
        ui.textMiddle("b/s", x + 13f * k + speedW, y + 33.5f * k, 8.5f * k, HudParts.fade(0x99ffffff, t), Fonts.MEDIUM);

        // Right column: Y level and the vertical rate (blocks/sec).
        String height = elytraHeight;
        String rate = elytraRate;
        float colRight = x + w - 9f * k;
        ui.textMiddle(height, colRight - ui.textWidth(height, Fonts.SEMIBOLD, 9.5f * k), y + 26f * k, 9.5f * k, HudParts.fade(0xf0ffffff, t), Fonts.SEMIBOLD);
        // Green when climbing at 0.3 or more, red when sinking faster than 8, grey otherwise.
        int rateColor = climb >= 0.3 ? 0xff34c759 : (climb < -8 ? 0xffff6b5a : 0xb0ffffff);
        ui.textMiddle(rate, colRight - ui.textWidth(rate, Fonts.MEDIUM, 8f * k), y + 37f * k, 8f * k, HudParts.fade(rateColor, t), Fonts.MEDIUM);

        // Footer: chestplate item + durability bar.
        float footerY = y + h - 11f * k;
        if (!chest.isEmpty()) HudParts.item(g, chest, x + 8f * k, footerY - 5.5f * k, 11f * k);
        // An empty or undamageable chest slot counts as full; otherwise, for example, 108 damage
        // out of 432 gives 0.75.
        float durability = chest.isDamageableItem() ? 1f - (float) chest.getDamageValue() / chest.getMaxDamage() : 1f;
        String pct = Math.round(durability * 100) + "%";
        float pctW = ui.textWidth(pct, Fonts.SEMIBOLD, 8f * k);
        // The bar spans from just right of the item to just left of the percentage text.
        float barX = x + 23f * k, barW = w - 23f * k - 13f * k - pctW;
        ui.fill(barX, footerY - 1.75f * k, barW, 3.5f * k, 1.75f * k, HudParts.fade(0x33ffffff, t));
        // A minimum width of 3.5·k keeps a dot visible at 0%. The colour blends from red to green
        // and is fully green from 62.5% (1 / 1.6); at 25% the blend is 0.4.
        ui.fill(
                barX,
                footerY - 1.75f * k,
                Math.max(3.5f * k, barW * durability),
                3.5f * k,
                1.75f * k,
                HudParts.fade(Ui.lerpColor(0xffff453a, 0xff34c759, Math.min(1, durability * 1.6f)), t));
        // The percentage turns red below 10%.
        ui.textMiddle(pct, x + w - 9f * k - pctW, footerY, 8f * k, HudParts.fade(durability < 0.1f ? 0xffff6b5a : 0xe0ffffff, t), Fonts.SEMIBOLD);
    }
}
