package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.modules.combat.KillAura;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.GlassRenderer;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.CombatTracker;
import nz.telnevio.client.util.Entities;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.TotemTracker;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

import org.joml.Matrix3x2fStack;

/**
 * Draws a card above each selected entity with its name, health, distance, ping and totem
 * pops, plus its gear above the card:
 * <ul>
 *   <li>the health bar animates to the new value and leaves a trailing bar showing recent
 *       damage before it drains;</li>
 *   <li>ping as a colour-coded dot next to distance;</li>
 *   <li>each entity eases in when it enters range;</li>
 *   <li>your current target gets a pulsing accent ring.</li>
 * </ul>
 *
 * <p>Servers only share the held item for other players, never their hotbar, so the full
 * hotbar can only be shown on your own nametag.
 */
public final class Nametags extends Module {
    private final EntitySelection entities;
    private final NumberSetting range;
    private final BoolSetting self;
    private final ModeSetting style;
    private final BoolSetting healthBar;
    private final BoolSetting healthText;
    private final BoolSetting distance;
    private final BoolSetting ping;
    private final BoolSetting totems;
    private final BoolSetting highlightTarget;
    private final BoolSetting armor;
    private final BoolSetting hands;
    private final BoolSetting hotbar;
    private final BoolSetting durability;
    private final ModeSetting scaleMode;
    private final NumberSetting scale;
    private final NumberSetting opacity;

    // Per-entity animation state: { displayed health, trailing ghost health, appear progress }.
    private final Map<Integer, float[]> state = new HashMap<>();

    // Entry fade for the tag currently being drawn; set per entity in render().
    private float fade = 1f;

    // The context for plain draws, set for the duration of one frame in render().
    private GuiGraphicsExtractor gfx;

    private long lastNanos = System.nanoTime();

    public Nametags() {
        super("Nametags", Category.RENDER, "Shows name, health, distance and gear on a card above each entity.");

        List<String> defaults = new ArrayList<>(EntityCatalog.idsInCategory("monster"));
        defaults.add("minecraft:player");
        entities = add(new EntitySelection("Entities", defaults)
                .describe("Choose which entity types get a nametag."));
        range = add(new NumberSetting("Range", 64, 8, 512, 8, " m")
                .describe("Only shows nametags within this distance."));
        self = add(new BoolSetting("Self", false)
                .describe("Shows your own nametag in third person or Freecam."));

        group();
        style = add(new ModeSetting("Style", List.of("Glass", "Solid", "Minimal"), "Glass")
                .describe("Glass uses the client's glass style. Solid uses a dark rounded card. Minimal shows text and bars only."));
        opacity = add(new NumberSetting("Background", 70, 0, 100, 5, "%")
                .describe("How solid the card background is.")
                .visibleWhen(() -> !style.is("Minimal")));
        scaleMode = add(new ModeSetting("Scaling", List.of("Fixed", "Distance"), "Distance")
                .describe("Fixed keeps tags the same size at any distance. Distance shrinks tags further away."));
        scale = add(new NumberSetting("Scale", 1, 0.5, 2.5, 0.1, "x")
                .describe("Tag size."));

        group();
        healthBar = add(new BoolSetting("Health bar", true)
                .describe("A health bar that animates to the new value, with a trailing bar showing recent damage."));
        healthText = add(new BoolSetting("Health number", true)
                .describe("Shows exact health next to the name."));
        distance = add(new BoolSetting("Distance", true)
                .describe("Distance to the entity."));
        ping = add(new BoolSetting("Ping", true)
                .describe("Player ping, shown as a coloured dot and number."));
        totems = add(new BoolSetting("Totem pops", true)
                .describe("Totems this player has used. Requires Totem Pops to be on."));
        highlightTarget = add(new BoolSetting("Ring target", true)
                .describe("An accent ring around your current target."));

        group();
        armor = add(new BoolSetting("Armor", true).describe("Shows their armour above the card."));
        hands = add(new BoolSetting("Held items", true).describe("Shows the items in each hand."));
        durability = add(new BoolSetting("Durability", true)
                .describe("A durability bar under each damaged item, green to red.")
                .visibleWhen(() -> armor.get() || hands.get()));
        hotbar = add(new BoolSetting("Hotbar", false)
                .describe("Shows your full hotbar on your own tag. Servers only share other players' held items, not their hotbars.")
                .visibleWhen(self::get));
    }

    /**
     * Draws this frame's nametags; does nothing while the module is off, the projection is
     * not ready, or there is no world.
     */
    public void render(GuiGraphicsExtractor gfx, DeltaTracker delta, Projection projection) {
        if (!isEnabled() || !projection.ready()) return;
        Minecraft client = Minecraft.getInstance();
        LocalPlayer local = client.player;
        if (local == null || client.level == null) return;
        this.gfx = gfx;

        long now = System.nanoTime();
        // Clamped to 0.2 s so a long gap (the first frame after construction, or a pause) cannot
        // skip the animations: a 5 s gap still advances the appear progress by only 0.9.
        float dt = (float) Math.min((now - lastNanos) / 1e9, 0.2);
        lastNanos = now;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int guiWidth = gfx.guiWidth();
        int guiHeight = gfx.guiHeight();
        float uiScale = UiScale.factor();
        // Squared so it can be compared with distanceToSqr without a square root. Range is
        // measured from the local player, but sorting and scaling use the camera entity.
        double maxDistanceSquared = VisualRange.of(range.get()) * VisualRange.of(range.get());
        LivingEntity targeted = combatTarget();

        // Include the local player only when they should be seen: not in first person, or in
        // Freecam, where the camera sits off the body.
        boolean showSelf = self.get()
                && (client.options.getCameraType() != CameraType.FIRST_PERSON
                        || client.getCameraEntity() != local);
        Entity viewer = client.getCameraEntity() != null ? client.getCameraEntity() : local;

        List<Entity> tagged = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            boolean isSelfEntity = entity == local;
            if (isSelfEntity ? !showSelf
                    : !(entity.isAlive()
                            && entities.has(Entities.id(entity))
                            && entity.distanceToSqr(local) <= maxDistanceSquared)) {
                continue;
            }
            tagged.add(entity);
        }
        // Far ones first, so nearer tags are drawn over the ones behind them.
        tagged.sort(Comparator.comparingDouble(e -> -e.distanceToSqr(viewer)));

        Set<Integer> seen = new HashSet<>();
        int drawn = 0;
        for (Entity entity : tagged) {
            // Marked as seen before the screen checks, so an entity that is merely off screen
            // keeps its animation state and does not ease in again when it comes back.
            seen.add(entity.getId());
            // -1 marks health as not yet seen, so draw() seeds both bars with the current value
            // instead of animating up from empty. Appear progress starts at 0.
            float[] ease = state.computeIfAbsent(entity.getId(), id -> new float[] { -1, -1, 0 });
            // Ease in over about 0.2 s.
            ease[2] = Math.min(1, ease[2] + dt * 4.5f);
            // Cubic ease-out: progress 0.5 gives fade 1 - 0.125 = 0.875.
            fade = 1 - (1 - ease[2]) * (1 - ease[2]) * (1 - ease[2]);

            Vec3 pos = entity.getPosition(partial);
            float[] screen = projection.toScreen(
                    pos.x, pos.y + entity.getBbHeight() + 0.45, pos.z, guiWidth, guiHeight);
            if (screen == null) continue;
            // Only cull what is well off screen, leaving a margin for the card around its anchor.
            if (screen[0] < -120 || screen[1] < -80
                    || screen[0] > guiWidth + 120 || screen[1] > guiHeight + 80) continue;

            // Start a new stratum every four tags.
            if (drawn++ % 4 == 0) gfx.nextStratum();

            double eyeDistance = Math.sqrt(entity.distanceToSqr(viewer));
            float tagScale = scale.getFloat() * 0.5f * uiScale;
            if (scaleMode.is("Distance")) {
                // Inverse distance, clamped: 4.44 m or closer gives 1.35, 6 m gives 1, and 13.3 m
                // or further gives 0.45. The floor of 2 keeps a zero distance from dividing by
                // zero.
                tagScale *= (float) Math.max(0.45, Math.min(1.35, 6.0 / Math.max(2.0, eyeDistance)));
            }
            // Ease the size in alongside the fade, so the card grows out of its anchor.
            tagScale *= 0.9f + 0.1f * fade;
            // The anchor starts 6 UI pixels lower and rises as the fade completes.
            draw(gfx, entity, entity == local, screen[0], screen[1] + (1 - fade) * 6 * uiScale,
                    tagScale, eyeDistance, entity == targeted && highlightTarget.get(), ease, dt);
        }
        // Forget anything that left range, so re-entering eases in again.
        state.keySet().retainAll(seen);
        // Reset so faded() gives full alpha to anything drawn outside this loop.
        fade = 1;
    }

    /** What to ring: the aura target, else whoever we hit most recently. */
    private LivingEntity combatTarget() {
        KillAura aura = TempleNzClient.modules() == null ? null
                : TempleNzClient.modules().get(KillAura.class);
        LivingEntity focused = aura == null ? null : aura.target();
        return focused != null ? focused : CombatTracker.recent(4_000);
    }

    private void draw(GuiGraphicsExtractor gfx, Entity entity, boolean isSelf, float cx, float bottom, float scale,
                      double distance, boolean target, float[] ease, float dt) {
        LivingEntity living = entity instanceof LivingEntity le ? le : null;
        // Absorption counts as health, so hp can exceed max health. The fill is clamped to 1. A
        // non-living entity gets fill 0.
        float hp = living == null ? 0 : living.getHealth() + living.getAbsorptionAmount();
        // A floor of 1 keeps the division below safe when max health is zero.
        float maxHp = living == null ? 1 : Math.max(1, living.getMaxHealth());
        float fill = Math.max(0, Math.min(1, hp / maxHp));
        if (ease[0] < 0) {
            ease[0] = fill;
            ease[1] = fill;
        }
        // The bar eases towards the real value rather than jumping, and the ghost behind it
        // holds the previous value before draining - so damage reads as a loss, not a flicker.
        ease[0] += (fill - ease[0]) * (1 - (float) Math.exp(-12f * dt));
        // The ghost snaps up on healing. On damage it drains 0.4 per second towards the bar, so
        // losing half the bar takes 1.25 s to drain.
        ease[1] = ease[1] < ease[0] ? ease[0] : Math.max(ease[0], ease[1] - dt * 0.4f);

        String name = isSelf && StreamerMode.namesHidden() ? StreamerMode.shownName() : entity.getName().getString();
        String hpText = healthText.get() && living != null ? Long.toString(Math.round((double) hp)) : "";
        int pops = totems.get() ? TotemTracker.count(entity.getId()) : 0;

        int latency = -1;
        if (ping.get() && entity instanceof Player player
                && Minecraft.getInstance().getConnection() != null) {
            PlayerInfo info = Minecraft.getInstance().getConnection().getPlayerInfo(player.getUUID());
            // -1 means no ping is shown, also when the player is missing from the player list.
            latency = info == null ? -1 : info.getLatency();
        }
        // Left off your own tag, where the distance would be about zero.
        String distanceText = this.distance.get() && !isSelf ? Math.round(distance) + "m" : "";
        if (latency >= 0) {
            distanceText += (distanceText.isEmpty() ? "" : "   ") + latency + "ms";
        }

        Component nameComp = Fonts.text(name, Fonts.SEMIBOLD);
        Component hpComp = Fonts.text(hpText, Fonts.SEMIBOLD);
        Component distComp = Fonts.text(distanceText, Fonts.MEDIUM);
        Component totemComp = pops > 0 ? Fonts.text("×" + pops, Fonts.SEMIBOLD) : null;

        float nameWidth = Fonts.width(name, Fonts.SEMIBOLD, 16) * scale;
        // These widths must match the offsets used when drawing: 5 for the gap before health, 9 of
        // padding around the 0.85-scale pop count.
        float hpWidth = hpText.isEmpty() ? 0 : (Fonts.width(hpText, Fonts.SEMIBOLD, 16) * scale + 5 * scale);
        String totemText = "×" + pops;
        float totemWidth = pops > 0 ? (Fonts.width(totemText, Fonts.SEMIBOLD, 16) * scale * 0.85f + 9 * scale) : 0;
        float distScale = scale * 0.8f;
        float distWidth = distanceText.isEmpty() ? 0
                : Fonts.width(distanceText, Fonts.MEDIUM, 16) * distScale + (latency >= 0 ? 6 * scale : 0);

        float pad = 6 * scale;
        float lineH = 9 * scale;
        float barH = healthBar.get() && living != null ? 3 * scale : 0;
        // The card is as wide as the wider of the two rows.
        float cardW = Math.max(nameWidth + hpWidth + totemWidth, distWidth) + pad * 2;
        float cardH = pad * 0.8f + lineH + (barH > 0 ? barH + 3 * scale : 0)
                + (distanceText.isEmpty() ? 0 : lineH * 0.8f + 1 * scale) + pad * 0.6f;
        float left = cx - cardW / 2;
        // Anchored at the bottom: the card grows upward from the point above the entity.
        float textY = bottom - cardH;

        // The card.
        background(gfx, left, textY, cardW, cardH, Math.min(7 * scale, cardH / 2), target);

        float y = textY + pad * 0.8f;
        float x = cx - (nameWidth + hpWidth + totemWidth) / 2;
        text(gfx, nameComp, x, y, scale, 0xFFFFFFFF);
        x += nameWidth;

        if (!hpText.isEmpty()) {
            // The number shifts red to green as health fills.
            int hpColor = Fx.lerp(0xFFFF6B6B, 0xFF7CE38B, fill);
            text(gfx, hpComp, x + 5 * scale, y, scale, hpColor);
            x += hpWidth;
        }
        if (pops > 0) {
            // A small pill behind the pop count.
            float badge = totemWidth - 4 * scale;
            roundRect(x + 4 * scale, y - 1 * scale, badge, lineH + 1 * scale,
                    (lineH + 1 * scale) / 2, faded(0x40E9B949));
            text(gfx, totemComp,
                    x + 4 * scale + (badge - Fonts.width(totemText, Fonts.SEMIBOLD, 16) * scale * 0.85f) / 2,
                    y + 0.8f * scale, scale * 0.85f, 0xFFFFE3A1);
        }

        float cursor = y + lineH;
        if (barH > 0) {
            float barY = cursor + 2 * scale;
            float barX = left + pad;
            float barW = cardW - pad * 2;
            roundRect(barX, barY, barW, barH, barH / 2, faded(0x66000000));
            // The ghost behind the real bar: how much was just lost.
            roundRect(barX, barY, barW * ease[1], barH, barH / 2, faded(0x70FFFFFF));
            // Kept at least as wide as it is tall, so a nearly empty bar shows as a dot instead of
            // vanishing.
            roundRect(barX, barY, Math.max(barH, barW * ease[0]), barH, barH / 2,
                    faded(Fx.lerp(0xFFFF453A, 0xFF34C759, ease[0])));
            cursor = barY + (barH + 1 * scale);
        }

        if (!distanceText.isEmpty()) {
            float dy = cursor + 1 * scale;
            float dx = cx - distWidth / 2;
            if (latency >= 0) {
                // A colour-coded ping dot: green under 80 ms, amber under 180 ms, red above.
                int dot = latency < 80 ? 0xFF5EE07A : latency < 180 ? 0xFFE9B949 : 0xFFFF6B6B;
                float d = 3.2f * scale;
                roundRect(dx, dy + (lineH * 0.8f - d) / 2 - 0.5f * scale, d, d, d / 2, faded(dot));
                dx += 6 * scale;
            }
            text(gfx, distComp, dx, dy, distScale, 0xB8FFFFFF);
        }

        // Gear waits until the fade passes 0.35, which takes only a few frames.
        if (living != null && fade > 0.35f) {
            items(gfx, living, isSelf, cx, textY - 2 * scale, scale);
        }
    }

    /**
     * The card's fill. Glass uses the client's glass renderer with a dark tint; Solid is a
     * plain rounded card; Minimal draws nothing.
     */
    private void background(GuiGraphicsExtractor gfx, float x, float y, float w, float h, float radius, boolean target) {
        float opacity = this.opacity.getFloat() / 100f;
        GlassRenderer glass = TempleNzClient.glass();
        // The glass renderer can be unavailable or out of room; fall back to the flat card then.
        boolean rooms = glass != null && glass.available() && glass.hasRoom(0, 2);
        if (style.is("Glass") && rooms && glass.hasRoom(1, 2)) {
            // The glass material first, then the tint on top.
            glass.glass(x, y, w, h, radius, fade);
            // Alpha is 112 at full background: 70% gives 78. The Solid card uses 208, so 70% gives
            // 146.
            glass.rect(x, y, w, h, radius, faded(
                    Math.round(opacity * 112) << 24 | 0x00A0806), 0, 0, null);
        } else if (!style.is("Minimal")) {
            roundRect(x, y, w, h, radius, faded(Math.round(opacity * 208) << 24 | 0x00C0A0E));
        }
        if (target) {
            // An outline in the active accent, pulsing.
            float pulse = (float) (0.75 + 0.25 * Math.sin(Theme.time() * 4));
            // Alpha is stripped so the pulsed alpha can be OR'd in.
            int accent = Theme.color(0) & 0x00FFFFFF;
            if (rooms) {
                glass.rect(x - 1, y - 1, w + 2, h + 2, radius + 1,
                        faded((Math.round(255 * pulse) << 24) | accent), 1.2f, 0, null);
                glass.rect(x - 3, y - 3, w + 6, h + 6, radius + 3,
                        faded((Math.round(64 * pulse) << 24) | accent), 0, 4, null);
            } else {
                // Without glass, a plain one-pixel outline.
                Draw2D.pixelOutline(gfx, x, y, x + w, y + h, 1, faded(0xFF000000 | accent));
            }
        }
    }

    /** Armour and whatever is held, above the card. */
    private void items(GuiGraphicsExtractor gfx, LivingEntity entity, boolean isSelf, float cx, float bottom, float scale) {
        List<ItemStack> stacks = new ArrayList<>();
        if (hands.get()) stacks.add(entity.getItemBySlot(EquipmentSlot.MAINHAND));
        if (armor.get()) {
            // The row reads main hand, head to feet, then off hand.
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
                stacks.add(entity.getItemBySlot(slot));
            }
        }
        if (hands.get()) stacks.add(entity.getItemBySlot(EquipmentSlot.OFFHAND));
        // Remove empty slots so they do not leave gaps in the row.
        stacks.removeIf(ItemStack::isEmpty);

        float iconSize = 16 * scale * 0.8f;
        float gap = 2 * scale;
        // Leaves room for durability bars, which reach 2.8 below the icons.
        float slotY = bottom - iconSize - (durability.get() ? 3 * scale : 0);
        if (!stacks.isEmpty()) {
            slots(gfx, stacks, -1, cx, slotY, iconSize, gap, scale, false);
        }

        // For ourselves, also draw the real hotbar.
        if (isSelf && hotbar.get() && entity instanceof Player player) {
            List<ItemStack> bar = new ArrayList<>();
            // Inventory slots 0 to 8 are the hotbar.
            for (int i = 0; i < 9; i++) bar.add(player.getInventory().getItem(i));
            // The hotbar sits above the gear when both are shown, in its place otherwise.
            float barY = stacks.isEmpty() ? slotY : slotY - iconSize - gap * 3;
            slots(gfx, bar, player.getInventory().getSelectedSlot(), cx, barY - 2 * scale,
                    iconSize, gap, scale, true);
        }
    }

    private void slots(GuiGraphicsExtractor gfx, List<ItemStack> stacks, int selected,
                       float cx, float y, float size, float gap, float scale, boolean hotbarStyle) {
        Font font = Minecraft.getInstance().font;
        // With n items this is n icons and n - 1 gaps. Callers never pass an empty list: the gear
        // row is checked first and the hotbar always has 9.
        float total = stacks.size() * size + (stacks.size() - 1) * gap;
        float x = cx - total / 2;

        if (hotbarStyle) {
            // Our hotbar gets its own small plate.
            float pad = 2.5f * scale;
            roundRect(x - pad, y - pad, total + pad * 2, size + pad * 2, 5 * scale, faded(0x8C0A0806));
        }

        Matrix3x2fStack pose = gfx.pose();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            // The gear row passes -1, so it never gets a highlight.
            if (i == selected) {
                // Highlight the selected hotbar slot.
                roundRect(x - 1.5f * scale, y - 1.5f * scale, size + 3 * scale, size + 3 * scale,
                        3.5f * scale, faded(0x55E9B949));
            }
            if (!stack.isEmpty()) {
                pose.pushMatrix();
                pose.translate(x, y);
                pose.scale(size / 16f, size / 16f);
                gfx.item(stack, 0, 0);
                // Stack counts are drawn only above 1.
                if (stack.getCount() > 1) {
                    gfx.itemDecorations(font, stack, 0, 0);
                }
                pose.popMatrix();

                if (durability.get() && stack.isDamageableItem() && stack.isDamaged()) {
                    // A green-to-red bar under damaged gear.
                    float fraction = 1 - (float) stack.getDamageValue() / Math.max(1, stack.getMaxDamage());
                    float barHeight = 1.6f * scale;
                    float barY = y + size + 1.2f * scale;
                    roundRect(x + 1 * scale, barY, size - 2 * scale, barHeight, barHeight / 2, faded(0x80000000));
                    // The same minimum width as the health bar, so a nearly broken item still
                    // shows a dot.
                    roundRect(x + 1 * scale, barY, Math.max(barHeight, (size - 2 * scale) * fraction),
                            barHeight, barHeight / 2, faded(Fx.lerp(0xFFFF453A, 0xFF34C759, fraction)));
                }
            }
            x += size + gap;
        }
    }

    /** Rounded fills go through the glass renderer; with no glass it is a flat rectangle. */
    private void roundRect(float x, float y, float w, float h, float radius, int color) {
        GlassRenderer glass = TempleNzClient.glass();
        if (glass != null && glass.available() && glass.hasRoom(0, 1)) {
            glass.rect(x, y, w, h, radius, color, 0, 0, null);
        } else if (gfx != null) {
            Draw2D.pixelRect(gfx, x, y, x + w, y + h, color);
        }
    }

    private void text(GuiGraphicsExtractor gfx, Component component, float x, float y, float scale, int color) {
        Matrix3x2fStack pose = gfx.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        gfx.text(Minecraft.getInstance().font, component, 0, 0, faded(color), true);
        pose.popMatrix();
    }

    /** Applies the entry fade to an ARGB colour. */
    private int faded(int color) {
        // Only the alpha is scaled: 0x80 at fade 0.5 becomes 64.
        return Math.round(((color >>> 24) & 0xFF) * fade) << 24 | (color & 0x00FFFFFF);
    }
}
