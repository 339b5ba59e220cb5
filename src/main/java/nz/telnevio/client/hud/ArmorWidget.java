/*
 * Draws the worn armor as a row of four 18-unit item cells with their stack decorations, shown
 * only while the armor setting is on. Each draw first copies the factor k from the context, and
 * every size and offset below is multiplied by it. The default spot is centred horizontally, 66·k
 * above the bottom. That spot is passed to the context's place method, and the returned position
 * is used.
 */
package nz.telnevio.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import nz.telnevio.client.modules.client.HudModule;

import org.joml.Matrix3x2fStack;

final class ArmorWidget implements HudWidget {
    private static final float EDGE = 10f;

    private final HudContext ctx;
    private final HudModule settings;

    /**
     * Maps display column to index in ARMOR, so columns 0 to 3 show head, chest, legs and feet in
     * that order (column 0 reads ARMOR[3], which is HEAD).
     */
    private static final int[] EQUIPMENT_ROW = {3, 2, 1, 0};
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };

    private float k = 1f;

    ArmorWidget(HudContext ctx) {
        this.ctx = ctx;
        this.settings = ctx.settings;
    }

    @Override public String id() { return "armor"; }
    @Override public String title() { return "Armor"; }

    @Override public boolean wanted(HudContext c) { return settings.armor.get(); }

    @Override public void draw(HudContext c) {
        k = c.k();
        armor(c.g(), c.mc(), c.gw(), c.gh());
    }

    private void armor(GuiGraphicsExtractor g, Minecraft mc, int gw, int gh) {
        final float cellSize = 18f * k;
        final float w = 72f * k, h = cellSize;
        float[] pos = ctx.place("armor", gw / 2f - w / 2f, gh - 66f * k, w, h, gw, gh);

        Matrix3x2fStack pose = g.pose();
        for (int i = 0; i < ARMOR.length; i++) {
            ItemStack item = mc.player.getItemBySlot(ARMOR[EQUIPMENT_ROW[i]]);
            // An empty slot is skipped while i still advances, so it leaves a blank cell instead
            // of shifting later pieces left.
            if (item.isEmpty()) continue;
            pose.pushMatrix();
            pose.translate(pos[0] + (i * 18 + 1) * k, pos[1] + 1f * k);
            // Scaling after the translate keeps the cell offset in screen units while the item
            // itself is drawn k times larger.
            pose.scale(k, k);
            g.item(item, 0, 0);
            g.itemDecorations(mc.font, item, 0, 0);
            pose.popMatrix();
        }
    }
}
