package nz.telnevio.client.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.util.TotemTracker;

/** Stateless drawing helpers shared by the widget painters. */
final class HudParts {
    /**
     * Armor from head to feet, then both hands.
     */
    static final EquipmentSlot[] WORN = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    private HudParts() {
    }

    /** {@code color}'s alpha scaled by {@code a} (clamped to 0..1). */
    static int fade(int color, float a) {
        // Reads the alpha byte unsigned. Example: 0x80FFFFFF at a = 0.5 gives alpha round(128 *
        // 0.5) = 64.
        int alpha = Math.round((color >>> 24 & 0xff) * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | Theme.rgb(color);
    }

    /** Roman numeral for the small positive levels potions carry. */
    static String roman(int n) {
        // Levels above 5, and zero or negatives, fall back to plain digits.
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }

    /** Draws an item icon at (x, y) scaled to {@code size} px. */
    static void item(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float size) {
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // Items render at a native 16 px, so size 24 scales by 1.5.
        pose.scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        pose.popMatrix();
    }

    /** Thin durability bar over an item slot: drawn only for damageable items. */
    static void durability(Ui ui, float s, ItemStack stack, float x, float y, float size, float alpha) {
        // The max-damage check also guards the division below.
        if (!stack.isDamageableItem() || stack.getMaxDamage() <= 0) {
            return;
        }
        // 1 means undamaged. Example: 25 damage of 100 gives 0.75.
        float fraction = 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
        float barWidth = size - 6 * s;
        float barY = y + size - 4.2f * s;
        ui.fill(x + 2 * s, barY, barWidth, 1.6f * s, 0.8f * s, fade(0x50000000, alpha));
        // A 1.6*s minimum keeps a sliver visible on a nearly broken item. The colour reaches full
        // green once fraction is at least 0.625.
        ui.fill(x + 2 * s, barY, Math.max(1.6f * s, barWidth * fraction), 1.6f * s, 0.8f * s,
                fade(Ui.lerpColor(0xFFFF453A, 0xFF34C759, Math.min(1f, fraction * 1.6f)), alpha));
    }

    /** Full-body mob inside a heads square, framed automatically. */
    static void mobHead(GuiGraphicsExtractor g, LivingEntity mob, float x, float y, float size) {
        int left = Math.round(x), top = Math.round(y);
        int right = Math.round(x + size), bottom = Math.round(y + size);
        // Boxes narrower than 4 px are skipped.
        if (right - left < 4) {
            return;
        }
        // The 0.05 floor keeps the divisions by scale finite.
        float scale = Math.max(0.05f, mob.getScale());
        // Frame is the bounding-box width plus 10%, clamped to 0.5..1.6.
        double frame = Math.max(0.5, Math.min(1.6, mob.getBbWidth() * 1.1));
        // Vertical anchor just above eye height, capped below the box top, relative to the
        // box center and divided by the entity's scale.
        double anchorHeight = Math.min(mob.getEyeHeight() + frame * 0.1, mob.getBbHeight() - frame * 0.35);
        float yOffset = (float) ((anchorHeight - mob.getBbHeight() / 2f) / scale);
        InventoryScreen.extractEntityInInventoryFollowsMouse(g, left, top, right, bottom,
                Math.max(1, Math.round((float) ((bottom - top) / frame * scale))), yOffset,
                (left + right) / 2f, (top + bottom) / 2f, mob);
    }

    /** The totem pop line: real totem icon, fading backing, and the time since the last pop. */
    static void pops(Ui ui, GuiGraphicsExtractor g, LivingEntity entity, float x, float y,
            float scale, float alpha) {
        if (entity == null) {
            return;
        }
        int count = TotemTracker.count(entity.getId());
        if (count <= 0) {
            return;
        }
        // Clamped to zero in case the clock steps backwards.
        long age = Math.max(0, System.currentTimeMillis() - TotemTracker.lastPopMillis(entity.getId()));
        String text = count + (count == 1 ? " pop" : " pops") + "  \u00b7  "
                + (age < 1000 ? "now" : age < 60_000 ? age / 1000 + "s" : age / 60_000 + "m");

        // Falls from 1 at the pop to 0 after 900 ms.
        float fresh = Math.max(0f, 1f - age / 900f);
        // Short fresh-glow behind the row when the pop just happened.
        int glow = Math.round(0x40 + 0x70 * fresh) << 24 | Theme.rgb(0xFFE9B949);
        float iconSize = 9 * scale, lineHeight = 11 * scale, textSize = 8 * scale;
        float width = iconSize + 4 * scale + ui.textWidth(text, Fonts.SEMIBOLD, textSize) + 8 * scale;
        ui.fill(x, y - lineHeight / 2f, width, lineHeight, lineHeight / 2f, fade(glow, alpha));

        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x + 3 * scale, y - iconSize / 2f);
        pose.scale(iconSize / 16f, iconSize / 16f);
        g.item(new ItemStack(Items.TOTEM_OF_UNDYING), 0, 0);
        pose.popMatrix();

        // White when fresh, settling to pale gold as it ages.
        int textColor = Ui.lerpColor(0xFFFFE3A1, 0xFFFFFFFF, fresh);
        ui.textMiddle(text, x + 4 * scale + iconSize, y, textSize, fade(textColor, alpha), Fonts.SEMIBOLD);
    }
}
