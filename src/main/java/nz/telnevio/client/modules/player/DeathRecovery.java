/*
 * Guides the player back to their latest death on the current server. The callback registered with
 * DeathLog.onDeath starts tracking a new death. Each tick advances a despawn countdown and notes
 * arrival at the spot. emit draws a marker and item beams in the world, and render draws a guide
 * panel at the top of the screen. All three go through current(), which may adopt the latest
 * logged death and hides any death past the keep time. tracked, loadedSeconds and visited form the
 * shared state, and the death callback and current() reset all three together.
 */
package nz.telnevio.client.modules.player;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.modules.cosmetic.Look;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Meshes;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.util.DeathLog;
import nz.telnevio.client.util.DeathLog.Death;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Guides you back to where you died, including into and out of the Nether, and
 * counts down the five minutes before your items despawn for good.
 */
public final class DeathRecovery extends Module {

    /** How long dropped items survive (vanilla). */
    private static final double DESPAWN_SECONDS = 5 * 60;

    private final BoolSetting hud = add(new BoolSetting("On-screen guide", true)
            .describe("An arrow with distance and time remaining at the top of the screen."));
    private final BoolSetting marker = add(new BoolSetting("Death marker", true)
            .describe("A tall marker at your death location, visible from far away."));
    private final BoolSetting itemBeams = add(new BoolSetting("Item beams", true)
            .describe("A beam above each of your dropped items near your death location."));
    private final BoolSetting chat = add(new BoolSetting("Chat message", true)
            .describe("Sends your death coordinates in chat (only visible to you)."));
    private final BoolSetting clearOnPickup = add(new BoolSetting("Clear when collected", true)
            .describe("Stops guiding once you reach the location and no items are left."));
    /**
     * Measured in minutes; current() compares a death's age against this value times 60,000 ms, so
     * 30 hides deaths older than 1,800,000 ms.
     */
    private final NumberSetting keepMinutes = add(new NumberSetting("Keep for", 30, 5, 240, 5, " min")
            .describe("Stops guiding after this long."));

    private final Look look;

    /**
     * Null when nothing is being guided to. It is replaced on each new death, dropped when the
     * server changes, and cleared once everything is collected.
     */
    private Death tracked;

    /**
     * Seconds the death location has been loaded since the death, which is what
     * the despawn countdown runs on, rather than time since the death itself.
     */
    private double loadedSeconds;
    /** Time of the previous tick, to advance {@link #loadedSeconds}. */
    private long lastTick = System.nanoTime();
    /** Whether we have actually been where we died. */
    private boolean visited;

    public DeathRecovery() {
        super("Death Recovery", Category.PLAYER,
                "Shows where you died, how long until your items despawn, and the way back, including from another dimension."
                        + " Deaths are always logged, even with this off.");

        group();
        look = new Look(setting -> add(setting), "Glass");

        // Ticks run even while the module is off, so the countdown and the collection check keep
        // going; only emit and render check isEnabled().
        on(TickEvent.class, e -> tick());

        // Resetting the timer and visited here gives every new death a fresh 5:00 countdown, even
        // if an older death was still being tracked.
        DeathLog.onDeath(death -> {
            this.tracked = death;
            this.loadedSeconds = 0;
            this.visited = false;
            if (chat.get() && Minecraft.getInstance().player != null) {
                // Coordinates are floored before formatting and pass through StreamerMode.xyz, so
                // a death at x = -12.3 shows as -13.
                Players.message(Minecraft.getInstance().player, Component.literal(String.format(
                        java.util.Locale.ROOT, "§6Temple §7» You died at §f%s §7(%s)",
                        nz.telnevio.client.modules.client.StreamerMode.xyz((int) Math.floor(death.x()),
                                (int) Math.floor(death.y()), (int) Math.floor(death.z())),
                        dimensionName(death.dimension()))));
            }
        });
    }

    /**
     * The death to guide to: the tracked one while it belongs to this server, otherwise
     * the latest one here; null once it is older than the keep time.
     */
    private Death current() {
        // A death logged on another server is dropped so its coordinates are never used in this
        // world.
        if (tracked != null && !tracked.server().equals(DeathLog.serverId())) tracked = null;
        if (tracked == null) {
            // Adopting the latest death restarts the countdown at zero, because the loaded time of
            // a death seen in an earlier session was never kept.
            DeathLog.Death here = DeathLog.latestHere();
            if (here != null) {
                tracked = here;
                loadedSeconds = 0;
                visited = false;
            }
        }
        // Expiry only hides the death: tracked stays set, so current() keeps returning null for it
        // until a newer death replaces it.
        if (tracked != null && System.currentTimeMillis() - tracked.timeMillis()
                > keepMinutes.get() * 60_000L) return null;
        return tracked;
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Time since the previous tick, capped at one second.
        long now = System.nanoTime();
        // This is computed before any early return, so lastTick stays current while nothing is
        // tracked. The cap means a stall or pause adds at most one second; a 5-second freeze gives
        // dt = 1.0.
        double dt = Math.min(1.0, (now - lastTick) / 1e9);
        lastTick = now;

        Death death = current();
        // No time is counted while the player is dead or no death is tracked.
        if (player == null || mc.level == null || death == null || player.isDeadOrDying()) return;

        boolean sameDimension = mc.level.dimension().identifier().toString().equals(death.dimension());
        BlockPos deathPos = BlockPos.containing(death.x(), death.y(), death.z());

        // The timer only runs while the death location's chunk is loaded in this dimension.
        if (sameDimension && mc.level.hasChunk(deathPos.getX() >> 4, deathPos.getZ() >> 4)) {
            loadedSeconds += dt;
        }

        // Reaching the spot only counts in the dimension of the death.
        if (sameDimension && player.distanceToSqr(death.x(), death.y(), death.z()) < 9) visited = true;

        // Clearing needs the setting on, a prior visit and the death's dimension, so items merely
        // unloaded or out of reach never count as collected.
        if (!clearOnPickup.get() || !visited || !sameDimension) return;
        // Any live item entity in the box counts, not only the player's, so other drops nearby
        // keep the death tracked.
        if (items(mc, death).isEmpty()) {
            DeathLog.forget(death);
            tracked = null;
            if (TempleNzClient.notifications() != null) {
                TempleNzClient.notifications().info("Death Recovery", "Everything collected.");
            }
        }
    }

    private static List<ItemEntity> items(Minecraft mc, Death death) {
        // This is a 24-block cube centred on the death point, 12 blocks each way.
        AABB box = new AABB(death.x() - 12, death.y() - 12, death.z() - 12,
                death.x() + 12, death.y() + 12, death.z() + 12);
        return mc.level.getEntitiesOfClass(ItemEntity.class, box, ItemEntity::isAlive);
    }

    /**
     * Where to stand, in our current dimension, to be where the death was.
     * Across a Nether portal the Nether is 1:8; anywhere else there is no
     * matching position.
     */
    private static Vec3 target(Minecraft mc, Death death) {
        String here = mc.level.dimension().identifier().toString();
        if (here.equals(death.dimension())) {
            return new Vec3(death.x(), death.y(), death.z());
        }
        // Overworld positions divide by 8 in the Nether, so a death at 800, -160 maps to 100, -20.
        // The player's own height is used because only the horizontal position matters.
        if (here.equals("minecraft:the_nether") && death.dimension().equals("minecraft:overworld")) {
            return new Vec3(death.x() / 8.0, mc.player.getY(), death.z() / 8.0);
        }
        if (here.equals("minecraft:overworld") && death.dimension().equals("minecraft:the_nether")) {
            return new Vec3(death.x() * 8.0, mc.player.getY(), death.z() * 8.0);
        }
        // The End or any other pairing has no matching position, which makes emit draw nothing and
        // render show only the dimension and coordinates.
        return null;
    }

    private static String dimensionName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            // Ids not listed are shown as they are.
            default -> id;
        };
    }

    /**
     * Seconds left before your items despawn, counted only while the death
     * location has been loaded.
     */
    private double secondsLeft(Death death) {
        // Clamped at zero. For example, 290 loaded seconds leaves 10, and 400 leaves 0.
        return Math.max(0, DESPAWN_SECONDS - loadedSeconds);
    }

    public void emit(Fx fx, float tickDelta) {
        Minecraft mc = Minecraft.getInstance();
        Death death = current();
        if (!isEnabled() || mc.level == null || mc.player == null || death == null) return;

        Vec3 waypoint = target(mc, death);
        // Returns with nothing drawn when the death's dimension has no matching position here.
        if (waypoint == null) return;

        boolean atDeath = mc.level.dimension().identifier().toString().equals(death.dimension());

        // Beyond render distance, place the marker at its edge in the direction of the target.
        Vec3 eye = mc.player.getEyePosition();
        double distance = Math.sqrt(Math.pow(waypoint.x - eye.x, 2) + Math.pow(waypoint.z - eye.z, 2));
        // The marker is kept within loaded terrain. At 12 chunks the cap is 12 × 16 − 24 = 168
        // blocks; at 2 chunks the formula gives 8, so the floor of 32 applies.
        double cap = Math.max(32, mc.options.getEffectiveRenderDistance() * 16 - 24);
        if (distance > cap) {
            // Scaling the horizontal offset keeps the direction. At distance 500 with a cap of
            // 168, the scale is 0.336.
            double scale = cap / distance;
            waypoint = new Vec3(eye.x + (waypoint.x - eye.x) * scale,
                    mc.player.getY(),
                    eye.z + (waypoint.z - eye.z) * scale);
            // A pulled-in marker sits at the player's height, so its ground is taken from the
            // player's feet instead of the death's y.
            atDeath = false;
        }

        Meshes mesh = fx.mesh();
        double time = System.nanoTime() / 1e9;

        if (marker.get()) {
            // Away from the death dimension, or when pulled in, the waypoint's y is the player's
            // own y, so one block below is used as the ground.
            double groundY = atDeath ? waypoint.y : mc.player.getY() - 1;

            // Drawn through walls so it stays visible behind terrain.
            fx.throughWalls(true);

            // A pulsing ring on the ground under the marker.
            double ringRadius = 0.82 + Math.sin(time * 2.0) * 0.04;
            fx.ring(waypoint.x, groundY + 0.05, waypoint.z, ringRadius - 0.055, ringRadius + 0.055,
                    look.color(0.0, 0.9), look.color(0.45, 0.2), 40);

            // The crystal floats 2.2 blocks above the ground and bobs by ±0.15.
            double apex = groundY + 2.2 + Math.sin(time * 1.8) * 0.15;
            crystal(fx, waypoint.x, apex, waypoint.z, time * 1.5);
            // Additive blending is switched on only around the glow. Both modes are switched back
            // off so later drawing through fx is unaffected.
            fx.additive(true);
            fx.glow(waypoint.x, apex, waypoint.z, 0.75, look.color(0.2, 0.28));
            fx.additive(false);
            fx.throughWalls(false);
        }

        // Beams are drawn only in the death's dimension, since items() searches the current level
        // around the death coordinates.
        if (itemBeams.get() && mc.level.dimension().identifier().toString().equals(death.dimension())) {
            look.apply(mesh, 0.7f);
            for (ItemEntity item : items(mc, death)) {
                // The interpolated position keeps beams attached to items that are moving between
                // ticks.
                Vec3 pos = item.getPosition(tickDelta);
                // Each beam thins and fades out going up.
                mesh.tube(new double[] {pos.x, pos.y + 0.2, pos.z, pos.x, pos.y + 3.5, pos.z},
                        2, new double[] {0.04, 0.005},
                        new int[] {look.color(0.4, 0.9), look.color(0.4, 0.0)}, 6);
            }
        }
    }

    /**
     * The crystal: two pyramids joined at a six-sided waist, spinning around
     * its vertical axis.
     */
    private void crystal(Fx fx, double x, double y, double z, double spin) {
        // The crystal is 1.04 tall overall, with apexes 0.52 above and below the waist.
        final int sides = 6;
        double width = 0.28;    // the waist
        double top = y + 0.52;
        double bottom = y - 0.52;

        for (int side = 0; side < sides; side++) {
            // The corners are 60° apart, and the whole ring is offset by spin, so the crystal
            // rotates as time advances.
            double a0 = spin + Math.PI * 2 * side / sides;
            double a1 = spin + Math.PI * 2 * (side + 1) / sides;
            double x0 = x + Math.cos(a0) * width;
            double z0 = z + Math.sin(a0) * width;
            double x1 = x + Math.cos(a1) * width;
            double z1 = z + Math.sin(a1) * width;

            // Each facet slides its colour around the scheme.
            int upper = look.color(side / (double) sides, 0.95);
            // The two waist corners take neighbouring colour positions, so the colours blend
            // across each facet; the last side reaches 1.0.
            int lower = look.color((side + 1) / (double) sides, 0.95);
            // Each quad repeats its apex as the fourth vertex, so it draws one triangle. The lower
            // quad lists the waist corners in reverse order.
            fx.quad(x, top, z,       upper,
                    x0, y, z0,       upper,
                    x1, y, z1,       lower,
                    x, top, z,       lower);
            fx.quad(x, bottom, z,    lower,
                    x1, y, z1,       lower,
                    x0, y, z0,       upper,
                    x, bottom, z,    upper);
        }
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta, Ui ui) {
        Minecraft mc = Minecraft.getInstance();
        Death death = current();
        if (!isEnabled() || !hud.get() || mc.level == null || mc.player == null || death == null) return;
        // The panel is hidden while any screen is open.
        if (mc.gui.screen() != null) return;

        Vec3 to = target(mc, death);
        boolean atDeath = mc.level.dimension().identifier().toString().equals(death.dimension());

        String distance;
        String coords = nz.telnevio.client.modules.client.StreamerMode.xyz(
                (int) Math.floor(death.x()),
                (int) Math.floor(death.y()),
                (int) Math.floor(death.z()));
        String detail;
        if (to == null) {
            distance = "Died in the " + dimensionName(death.dimension());
            detail = coords;
        } else {
            // Distance is measured horizontally from the player's feet to the matching position in
            // this dimension.
            double horizontal = Math.sqrt(Math.pow(to.x - mc.player.getX(), 2) + Math.pow(to.z - mc.player.getZ(), 2));
            distance = String.format(java.util.Locale.ROOT, "%.0f m", horizontal);
            detail = atDeath
                    ? coords
                    : String.format(java.util.Locale.ROOT, "%s %s → go to %d, %d here",
                            dimensionName(death.dimension()), coords,
                            (int) Math.floor(to.x), (int) Math.floor(to.z));
        }

        double left = secondsLeft(death);
        String timer = left <= 0 ? "items gone"
                : String.format(java.util.Locale.ROOT, "%d:%02d left", (int) left / 60, (int) left % 60);

        ui.begin(graphics);
        float scale = UiScale.factor();
        ui.transform(0, 0, scale, scale);

        float distanceWidth = ui.textWidth(distance, Fonts.SEMIBOLD, 11f);
        float detailWidth = ui.textWidth(detail, Fonts.MEDIUM, 8f);
        float timerWidth = ui.textWidth(timer, Fonts.SEMIBOLD, 8.5f);
        // The panel is wide enough for either the top line with the timer pill or the detail line,
        // whichever is longer.
        float width = Math.max(distanceWidth + timerWidth + 58, detailWidth + 40);
        float height = 30f;
        // Layout is in scaled units, so the panel is centred on the GUI width divided by the
        // scale.
        float x = (graphics.guiWidth() / scale - width) / 2f;
        float y = 34f;

        ui.glass(x, y, width, height, 12f);

        float iconCenterX = x + 16, iconCenterY = y + height / 2f;
        if (to != null) {
            // Point where we must walk: in another dimension that is the matching
            // position here, not the death itself.
            double yaw = Math.toRadians(mc.player.getYRot());
            double dx = to.x - mc.player.getX();
            double dz = to.z - mc.player.getZ();
            // In Minecraft a yaw of 0 faces +z, with forward (-sin, cos) and right (-cos, -sin).
            // The target is projected onto these axes, so angle is 0 straight ahead and π/2
            // directly to the right.
            double ahead = dx * -Math.sin(yaw) + dz * Math.cos(yaw);
            double rightward = dx * -Math.cos(yaw) + dz * -Math.sin(yaw);
            double angle = Math.atan2(rightward, ahead);

            float badge = 10f;
            ui.fill(iconCenterX - badge, iconCenterY - badge, badge * 2, badge * 2, badge, 0x52000000);
            ui.ring(iconCenterX - badge, iconCenterY - badge, badge * 2, badge * 2, badge, 0.9f, 0xB0E9B949);
            graphics.pose().pushMatrix();
            graphics.pose().translate(ui.mapX(iconCenterX), ui.mapY(iconCenterY));
            // The chevron points right when unrotated, so subtracting π/2 makes it point up for a
            // target straight ahead.
            graphics.pose().rotate((float) (angle - Math.PI / 2));
            Icons.draw(graphics, Icons.Icon.CHEVRON_RIGHT, 1.2f * scale, 0, 21f * scale, 0xFFE9B949);
            graphics.pose().popMatrix();
        }

        ui.textMiddle(distance, x + 30, y + 10, 11f, 0xFFFFFFFF, Fonts.SEMIBOLD);
        ui.textMiddle(detail, x + 30, y + 21, 8f, 0xB0FFFFFF, Fonts.MEDIUM);

        // The timer turns red once it reaches zero and amber in its last minute.
        int timerColor = left <= 0 ? 0xFFFF6B6B : left < 60 ? 0xFFFFB340 : 0xFFE9E9E9;
        float pillWidth = timerWidth + 10;
        // The pill sits 8 units in from the right edge, with text inset 5 units inside it.
        ui.fill(x + width - pillWidth - 8, y + 5, pillWidth, 11f, 5.5f, 0x40000000);
        ui.textMiddle(timer, x + width - pillWidth - 3, y + 10.5f, 8.5f, timerColor, Fonts.SEMIBOLD);

        // The transform and alpha are reset so later HUD drawing through ui starts unscaled and
        // opaque.
        ui.resetTransform();
        ui.alpha(1f);
    }
}
