package nz.telnevio.client.map;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Sprites;
import nz.telnevio.client.util.ServerKey;
import nz.telnevio.client.util.Waypoints;

import org.joml.Matrix3x2fStack;

/**
 * Map drawing: tiles, waypoint trails and player markers. The caller owns the scissor.
 */
public final class MapRenderer {
    private MapRenderer() {
    }

    /**
     * A world-to-screen mapping: world point ({@code cx}, {@code cz}) at screen point
     * ({@code sx}, {@code sy}), {@code scale} pixels per world block, optional rotation.
     */
    public record View(float sx, float sy, double cx, double cz, float scale, float angle) {

        /** World position to screen pixel, rotated like the tiles. */
        public float[] toScreen(double wx, double wz) {
            // The offset is scaled first and then rotated about the view centre, the same order
            // the tile pose applies.
            double x = (wx - cx) * scale;
            double z = (wz - cz) * scale;
            if (angle != 0.0f) {
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double rx = x * cos - z * sin;
                z = x * sin + z * cos;
                x = rx;
            }
            return new float[]{(float) (sx + x), (float) (sy + z)};
        }

        /** Inverse of {@link #toScreen}: a screen pixel back to the world position under it. */
        public double[] toWorld(double px, double py) {
            // This undoes toScreen in reverse order: it rotates by -angle, then divides by scale.
            // A scale of 0 has no inverse.
            double x = px - sx;
            double z = py - sy;
            if (angle != 0.0f) {
                double cos = Math.cos(-angle);
                double sin = Math.sin(-angle);
                double rx = x * cos - z * sin;
                z = x * sin + z * cos;
                x = rx;
            }
            return new double[]{cx + x / scale, cz + z / scale};
        }
    }

    /** Draw at most {@code maxTiles} stored tiles within {@code radius} pixels of the centre. */
    public static void tiles(GuiGraphicsExtractor g, View view, float radius, int maxTiles) {
        MapStore store = MapStore.get();
        // The visible tile range: radius around the centre, in world blocks.
        double reach = radius / view.scale();
        // Floor division keeps negative coordinates in the right tile: cx = -10 gives tile -1, not
        // 0. The tile range is the bounding square of the radius.
        int btx = (int) Math.floor((view.cx() - reach) / MapStore.TILE);
        int etx = (int) Math.floor((view.cx() + reach) / MapStore.TILE);
        int btz = (int) Math.floor((view.cz() - reach) / MapStore.TILE);
        int etz = (int) Math.floor((view.cz() + reach) / MapStore.TILE);

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(view.sx(), view.sy());
        if (view.angle() != 0.0f) {
            pose.rotate(view.angle());
        }
        for (MapStore.Tile tile : store.tilesIn(btx, btz, etx, etz, maxTiles)) {
            Identifier texture = store.texture(tile);
            // Tiles without a texture yet are skipped.
            if (texture == null) {
                continue;
            }
            // The offset is in screen pixels and is applied inside the rotated pose, so tiles turn
            // with the view exactly as toScreen does.
            float tx = (float) ((tile.tx * (double) MapStore.TILE - view.cx()) * view.scale());
            float ty = (float) ((tile.tz * (double) MapStore.TILE - view.cz()) * view.scale());
            // Each tile covers 256 blocks: a 256-unit quad scaled to the view.
            pose.pushMatrix();
            pose.translate(tx, ty);
            pose.scale(view.scale(), view.scale());
            g.blit(texture, 0, 0, MapStore.TILE, MapStore.TILE, 0.0F, 1.0F, 0.0F, 1.0F);
            pose.popMatrix();
        }
        pose.popMatrix();
    }

    /** A waypoint trail as a polyline, skipping points too close together and off-map segments. */
    public static void trail(GuiGraphicsExtractor g, View view,
                             List<int[]> points, float x1, float y1, float x2, float y2,
                             int color, float size) {
        float[] last = null;
        // Points are compared squared against this distance to avoid a square root.
        float minDistance = 2.5f; // decimation in screen pixels
        for (int[] point : points) {
            // An x of Integer.MIN_VALUE marks a gap. The next point starts a new polyline instead
            // of joining the previous one.
            if (point[0] == Integer.MIN_VALUE) {
                last = null; // break in the trail
                continue;
            }
            // The +0.5 moves each point to the centre of its block.
            float[] screen = view.toScreen(point[0] + 0.5, point[1] + 0.5);
            if (last != null) {
                float dx = screen[0] - last[0];
                float dy = screen[1] - last[1];
                // A skipped point leaves last unchanged, so spacing is measured from the last kept
                // point and the line still reaches the next kept point.
                if (dx * dx + dy * dy < minDistance * minDistance) {
                    continue;
                }
                // Segments fully outside the map are not drawn.
                if (!(Math.max(screen[0], last[0]) < x1 || Math.min(screen[0], last[0]) > x2
                        || Math.max(screen[1], last[1]) < y1 || Math.min(screen[1], last[1]) > y2)) {
                    Sprites.line(g, last[0], last[1], screen[0], screen[1], size, color);
                }
            }
            last = screen;
        }
    }

    /** Other players as outlined dots. */
    public static void players(GuiGraphicsExtractor g, View view, float radius, int color) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (Player player : mc.level.players()) {
            if (player == mc.player) {
                continue;
            }
            float[] screen = view.toScreen(player.getX(), player.getZ());
            // The dark circle one pixel larger is drawn first, so the coloured dot sits on top of
            // it as an outline.
            Draw2D.circle(g, screen[0], screen[1], radius + 1, 0xC0000000);
            Draw2D.circle(g, screen[0], screen[1], radius, color);
        }
    }

    /** The waypoint's position in {@code dimension}, or null when it is not shown there. */
    public static double[] where(Waypoints.Waypoint waypoint, String dimension) {
        return waypoint.showsIn(dimension) ? waypoint.in(dimension) : null;
    }

    /** The current dimension key, "overworld" when unknown. */
    public static String dimension() {
        String key = ServerKey.dimension();
        return key == null ? "overworld" : key;
    }
}
