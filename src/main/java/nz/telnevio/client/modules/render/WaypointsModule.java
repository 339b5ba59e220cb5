package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.sdl.SDLScancode;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.KeyEdge;
import nz.telnevio.client.util.ServerKey;
import nz.telnevio.client.util.Waypoints;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Saved locations drawn in the world: a coloured beam up from each and a tag with its name and
 * distance. Beams go through {@link WorldEsp}'s line pass and the tags through {@link Projection}.
 *
 * <p>Waypoints are added from the keybind, from the {@code .wp} command, or by right-clicking the
 * world map, and are saved per server ({@link Waypoints}).
 */
public final class WaypointsModule extends Module {

    /** Beams are clipped, not dropped, so a waypoint you're staring at still reads as "that way". */
    private static final double BEAM_RANGE = 160.0;

    /**
     * Polled once per tick through addEdge in the tick handler registered in the constructor.
     */
    private final KeybindSetting addKey = add(
            new KeybindSetting("Add waypoint key", SDLScancode.SDL_SCANCODE_N)
                    .describe("Adds a waypoint at your position."));
    private final BoolSetting beams;
    private final BoolSetting tags;
    private final BoolSetting otherDimension;
    private final NumberSetting maxTags;
    private final NumberSetting hideWithin;

    private final KeyEdge addEdge;

    /** Confirms a newly added waypoint in chat and as a toast. */
    public static void added(Waypoints.Waypoint waypoint) {
        Minecraft mc = Minecraft.getInstance();
        if (waypoint == null || mc.player == null) return;
        // Coordinates go through StreamerMode.xyz, not plain formatting, so chat shows whatever
        // that helper allows.
        Players.message(mc.player, Component.literal("§8[§bTemple§8] §fWaypoint §7\"" + waypoint.name
                                                     + "\" added at §f" + StreamerMode.xyz(
                waypoint.x, waypoint.y, waypoint.z)));
        if (TempleNzClient.notifications() != null) {
            TempleNzClient.notifications().info("Waypoint added", waypoint.name);
        }
    }

    public WaypointsModule() {
        super("Waypoints", Category.RENDER, "Saved locations shown in the world with a beam and a distance tag. Add one at your position "
                                            + "with the key, the button below, \".wp add <name>\" in chat, or by right-clicking the map. Saved "
                                            + "per server.");
        // The button, the keybind and the tick handler all reach the same addHere(null) then
        // added() path.
        add(new ActionSetting("Add here", "Add waypoint here", () -> added(Waypoints.addHere(null))));
        group();
        beams = add(
                new BoolSetting("Beams", true)
                        .describe("A coloured beam at each waypoint, visible through terrain."));
        tags = add(
                new BoolSetting("Tags", true).describe("Shows the name and distance at each waypoint."));
        otherDimension = add(
                new BoolSetting("Other dimension", true)
                        .describe("Shows Overworld waypoints in the Nether at the matching position "
                                  + "(divided by 8), and Nether waypoints in the Overworld."));
        maxTags = add(
                new NumberSetting("Max tags", 10, 1, 40, 1, "").describe(
                        "Only the nearest waypoints, up to this many, show a tag."));
        hideWithin = add(
                new NumberSetting("Hide within", 3, 0, 32, 1, " m").describe(
                        "Hides a waypoint once you are this close."));
        addEdge = new KeyEdge(addKey);
        on(TickEvent.class, event -> {
            if (addEdge.pressed()) added(Waypoints.addHere(null));
        });
    }

    /** Waypoints worth showing now, nearest first, beyond {@code hideWithin} only. */
    private List<Waypoints.Waypoint> shown(Vec3 eye) {
        String dimension = ServerKey.dimension();
        if (dimension == null) return List.of();
        List<Waypoints.Waypoint> shown = new ArrayList<>();
        for (Waypoints.Waypoint waypoint : Waypoints.visibleIn(dimension)) {
            // With the switch off, only waypoints whose own dimension is the current one are kept.
            if (!otherDimension.get() && !waypoint.dimension.equals(dimension)) continue;
            // in(dimension) gives x, y, z at indices 0, 1 and 2, in the current dimension's
            // coordinates.
            double[] here = waypoint.in(dimension);
            double distance = Math.hypot(here[0] - eye.x, here[2] - eye.z);
            if (distance < hideWithin.get()) continue;
            shown.add(waypoint);
        }
        // Nearest first, so render's maxTags cut keeps the closest. The distance is recomputed on
        // each comparison.
        shown.sort(Comparator.comparingDouble(waypoint -> {
            double[] here = waypoint.in(dimension);
            return Math.hypot(here[0] - eye.x, here[2] - eye.z);
        }));
        return shown;
    }

    /** Beam segments for {@link WorldEsp}'s line pass. */
    public void lines(List<WorldEsp.Line> out, CameraRenderState camera, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (!isEnabled() || !beams.get() || mc.player == null || mc.level == null) return;
        Vec3 eye = mc.player.getEyePosition(partialTicks);
        String dimension = ServerKey.dimension();
        for (Waypoints.Waypoint waypoint : shown(eye)) {
            double[] here = waypoint.in(dimension);
            double dx = here[0] - eye.x;
            double dz = here[2] - eye.z;
            double distance = Math.hypot(dx, dz);
            // Beyond BEAM_RANGE the beam is moved along the same bearing. At 640 blocks the scale
            // is 0.25, so it stands 160 blocks away in the same direction.
            double scale = distance > BEAM_RANGE ? BEAM_RANGE / distance : 1;
            double x = eye.x + dx * scale;
            double z = eye.z + dz * scale;

            // sameDimension is true when the waypoint belongs to this dimension. Waypoints from the other
            // dimension get a fainter beam, alpha 0x70 instead of 0xD0.
            boolean sameDimension = waypoint.dimension.equals(dimension);
            // The saved colour's own alpha is dropped. The beam's alpha comes only from fade.
            int colour = 0xFF000000 | (waypoint.color & 0xFFFFFF);
            int fade = (sameDimension ? 0xD0 : 0x70) << 24;
            // World bounds rather than the player's position, so the beam reaches the sky from any
            // height.
            double low = distance > BEAM_RANGE ? mc.level.getMinY() : here[1];
            // 64 blocks above the build limit, so the top end is never inside the world.
            double high = mc.level.getMaxY() + 64;
            out.add(new WorldEsp.Line(x, low, z, x, high, z, fade | (colour & 0xFFFFFF), 2.2f));
        }
    }

    /** Tags, once per frame. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, Projection projection,
            Ui ui) {
        Minecraft mc = Minecraft.getInstance();
        if (!isEnabled() || !tags.get() || mc.player == null || mc.level == null) return;
        if (!projection.ready()) return;

        float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(true);
        Vec3 eye = mc.player.getEyePosition(partialTicks);
        String dimension = ServerKey.dimension();
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        float scale = UiScale.factor();
        ui.begin(graphics);

        int drawn = 0;
        for (Waypoints.Waypoint waypoint : shown(eye)) {
            // maxTags counts tags actually drawn. A waypoint that projects off screen does not use
            // up a slot.
            if (drawn >= maxTags.get()) break;
            double[] here = waypoint.in(dimension);
            double dx = here[0] - eye.x;
            // Lifted a little so the tag hovers above the waypoint rather than sitting on its foot.
            double dy = here[1] + 1.2 - eye.y;
            double dz = here[2] - eye.z;
            // The 3D distance decides clipping. The text shows the horizontal distance, matching
            // the hideWithin test in shown().
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Far waypoints are pulled in to the beam's range so the tag still marks the direction.
            double scaleHome = distance > BEAM_RANGE ? BEAM_RANGE / distance : 1;
            float[] at = projection.toScreen(eye.x + dx * scaleHome, eye.y + dy * scaleHome,
                    eye.z + dz * scaleHome, screenWidth, screenHeight);
            // No projected point means no tag for this waypoint this frame.
            if (at == null) continue;
            drawn++;

            String name = waypoint.name;
            String distanceText = distance(Math.hypot(dx, dz));
            if (!waypoint.dimension.equals(dimension)) {
                distanceText += ServerKey.isNether(waypoint.dimension) ? "  ·  Nether"
                                                                       : "  ·  Overworld";
            }
            float nameSize = 9.0f * scale;
            float detailSize = 7.5f * scale;
            // 22 * scale is the 17 * scale text offset past the dot plus 5 * scale of right
            // padding.
            float width = Math.max(ui.textWidth(name, Fonts.SEMIBOLD, nameSize),
                    ui.textWidth(distanceText, Fonts.MEDIUM, detailSize)) + 22.0f * scale;
            float height = 25.0f * scale;
            float x = at[0] - width / 2.0f;
            // The box sits wholly above the projected point, with a 4 * scale gap.
            float y = at[1] - height - 4.0f * scale;
            ui.glass(x, y, width, height, 8.0f * scale);
            ui.fill(x, y, width, height, 8.0f * scale, 0x59000000);
            // Dot in the waypoint's colour.
            ui.fill(x + 7.0f * scale, y + height / 2.0f - 3.0f * scale, 6.0f * scale, 6.0f * scale, 3.0f * scale,
                    0xFF000000 | (waypoint.color & 0xFFFFFF));
            ui.textMiddle(name, x + 17.0f * scale, y + 8.5f * scale, nameSize, 0xFFFFFFFF, Fonts.SEMIBOLD);
            ui.textMiddle(distanceText, x + 17.0f * scale, y + 18.0f * scale, detailSize, 0xB3FFFFFF, Fonts.MEDIUM);
        }
    }

    /** "184 m", "3.24 km", "12.3 km" — precision falls away as it stops mattering. */
    static String distance(double blocks) {
        if (blocks >= 10000) return String.format(java.util.Locale.ROOT, "%.1f km", blocks / 1000.0);
        if (blocks >= 1000) return String.format(java.util.Locale.ROOT, "%.2f km", blocks / 1000.0);
        return Math.round(blocks) + " m";
    }
}
