package nz.telnevio.client.render.title;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds procedural title-screen terrain (ground, water, trees and plants) from block sprites and
 * emits it as quads tagged with a layer kind (opaque, cutout, water, swaying plants).
 */
final class TitleTerrain {
    static final int KIND_OPAQUE = 0xFF;
    static final int KIND_CUTOUT = 0xFE;
    static final int KIND_WATER = 0xFD;
    static final int KIND_SWAY = 0xFC;
    /** Receives textured quads tagged with a layer kind. */
    interface Sink {
        void quad(float[] positions, float[] u, int[] color, float nx, float ny, float nz, int kind);
    }

    /** Looks up a sprite's UV rect by its texture key. */
    interface Sprites {
        float[] get(String key);
    }

    /**
     * The heightfield covers every integer column from MINX..MAXX by MINZ..MAXZ inclusive, so with
     * the current bounds it is 169 by 181 entries.
     */
    private TitleTerrain(float halfW, Sprites sprites, Sink out) {
        this.stageHalfWidth = halfW;
        this.sprites = sprites;
        this.out = out;
        this.height = new int[MAXX - MINX + 1][MAXZ - MINZ + 1];
    }

    /** Terrain bounds. */
    static final int MAX_X = 84;
    static final int MIN_X = -84;
    static final int MAX_Z = 60;
    static final int MIN_Z = -120;

    static final int STAGE = 4;
    static final int WATER = 3;

    /** Grass and foliage tints. */
    private static final int GRASS = 0x8DB360;
    private static final int OAK_LEAVES = 0x5DA33A;
    private static final int BIRCH_LEAVES = 0x80A755;
    private static final int SPRUCE_LEAVES = 0x4E8A55;

    /** Heightfield indexed [x-MINX][z-MINZ]; sampled freely for shading + position checks. */
    private final int[][] height;
    private final float stageHalfWidth;
    private final Sprites sprites;
    private final Sink out;

    /** Extra placed blocks (logs and leaves) keyed by packed xyz, valued by block name. */
    private final Map<Long, String> extra = new HashMap<>();
    /** Packed positions of leaf blocks. */
    private final Set<Long> leaves = new HashSet<>();

    /**
     * Order matters. Heights must exist before anything reads them. Trees must be placed before
     * ground() so ambient occlusion can see their trunks, before blocks() which draws them, and
     * before plants() which skips columns holding a trunk.
     */
    static void build(float halfW, Sprites sprites, Sink out) {
        TitleTerrain t = new TitleTerrain(halfW, sprites, out);
        t.heights();
        t.trees();
        t.ground();
        t.blocks();
        t.plants();
    }

    // ------------------------------------------------------------------- heightfield

    private void heights() {
        for (int x = MINX; x <= MAXX; x++) {
            for (int z = MINZ; z <= MAXZ; z++) {
                height[x - MINX][z - MINZ] = shape(x, z);
            }
        }
    }

    private int shape(int x, int z) {
        int sx = x, sz = z;
        // Horizontal distance from the stage rectangle. In z the zone -7..6 counts as zero
        // distance. In front of it distance grows at only 0.2 per block, behind it at 1 per block.
        // For example, z = 56 and z = -17 both give dz = 10.
        double dx = Math.max(0, Math.abs(sx) - stageHalfWidth);
        double dz = Math.max(0, Math.max((sz - 6) * 0.20, -7 - sz));
        double dStage = Math.sqrt(dx * dx + dz * dz);
        // Blend factor: the ground stays flat near the stage and takes on full relief farther out.
        double blend = smooth(Math.min(1, dStage / 12));

        // fbm is centred near 0.42, so this swings both ways. Its amplitude grows from 3 at the
        // stage to 11 at 45 or more blocks out.
        double gentle = (fbm(sx * 0.045, sz * 0.045, 4) - 0.42) * (3 + 8 * smooth(Math.min(1, dStage / 45)));

        // Mountains rise toward the back (far negative z).
        double mountain = 0;
        if (sz < -50) {
            // Ramps from 0 at z = -50 to 1 at z = -95. Squaring it gives 0.25 of full height at z
            // = -72.5.
            double span = Math.min(1, (-50 - sz) / 45.0);
            mountain = span * span * (16 + 14 * fbm(sx * 0.028 + 7, sz * 0.02, 5)) * (0.55 + 0.45 * ridge(sx * 0.035));
        }

        // Base 4 is WATER + 1, so the flat stage area sits one block above water.
        double terrain = 4 + blend * (gentle + mountain);

        // Lake: a bowl around (-30, -26) pushed down toward water level.
        double lakeDx = sx + 30;
        double lakeDz = sz + 26;
        // The x term is weighted by 0.8, which makes the bowl elliptical: radius about 14.5 in x
        // and 13 in z. At the centre lake = 1, lowering the ground by up to 9.
        double lake = Math.max(0, 1 - Math.sqrt(lakeDx * lakeDx * 0.8 + lakeDz * lakeDz) / 13);
        terrain -= lake * lake * 9 * blend;
        // Clamped to at least 1, so in-bounds heights are never below 1. That means gravel only
        // appears at height 1.
        return (int) Math.max(1, Math.round(terrain));
    }

    int heightAt(int x, int z) {
        // Out-of-bounds columns read as 0. Edge columns therefore count as near water, and at
        // height 3 or more as steep.
        if (x < MINX || x > MAXX || z < MINZ || z > MAXZ) return 0;
        return height[x - MINX][z - MINZ];
    }

    // ------------------------------------------------------------------- ground

    /** Top-surface block for a column, chosen by height/steepness/water. */
    private String topOf(int x, int z) {
        int h = heightAt(x, z);
        // Under water: gravel in the deepest spots, sand otherwise; sand also rims the shore.
        if (h <= WATER) return h <= WATER - 2 ? "block/gravel" : "block/sand";
        if (h == WATER + 1 && nearWater(x, z)) return "block/sand";
        if (h > 22) return "block/snow";
        if (h <= 16 && !steep(x, z)) return "block/grass_block_top";
        return "block/stone";
    }

    private boolean nearWater(int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (heightAt(x + dx, z + dz) <= WATER) return true;
            }
        }
        return false;
    }

    private boolean steep(int x, int z) {
        int h = heightAt(x, z);
        // A drop of 3 or more to any in-bounds neighbour makes the column steep, which turns
        // would-be grass into stone.
        return h - heightAt(x + 1, z) >= 3 || h - heightAt(x - 1, z) >= 3
                || h - heightAt(x, z + 1) >= 3 || h - heightAt(x, z - 1) >= 3;
    }

    private void ground() {
        int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int x = MINX; x <= MAXX; x++) {
            for (int z = MINZ; z <= MAXZ; z++) {
                int h = heightAt(x, z);
                String top = topOf(x, z);
                boolean grass = top.equals("block/grass_block_top");
                topFace(x, z, h, top, grass ? GRASS : 0xFFFFFF);
                // Side faces where this column stands above an in-bounds neighbour.
                for (int[] d : nb) {
                    int nx = x + d[0], nz = z + d[1];
                    // Map-edge columns get no outward side faces.
                    if (nx < MINX || nx > MAXX || nz < MINZ || nz > MAXZ) continue;
                    int nh = heightAt(nx, nz);
                    // y - nh is the depth above the neighbour. It is 0 on the lowest exposed
                    // layer, which sideFace shades darker.
                    for (int y = Math.max(nh, 0); y < h; y++) {
                        String side;
                        if (y == h - 1) {
                            // The topmost layer shows the surface block's side; snow falls back to stone.
                            side = grass ? "block/grass_block_side" : (top.equals("block/snow") ? "block/stone" : top);
                        } else if (y >= h - 4 && !top.equals("block/stone") && !top.equals("block/snow")) {
                            side = top.equals("block/sand") || top.equals("block/gravel") ? top : "block/dirt";
                        } else {
                            side = "block/stone";
                        }
                        sideFace(x, y, z, d[0], d[1], side, y - nh);
                    }
                }
                if (h <= WATER) water(x, z);
            }
        }
    }

    /** Top face of a column with per-corner AO; grass tops get a random rotation. */
    private void topFace(int x, int z, int h, String top, int tint) {
        float[] u = sprites.get(top);
        float y = h;
        // Corner order matches the vertex order of the quad below: (x,z), (x+1,z), (x+1,z+1),
        // (x,z+1).
        int[] ao = {ao(x, z, h, -1, -1), ao(x, z, h, 1, -1), ao(x, z, h, 1, 1), ao(x, z, h, -1, 1)};
        int rot = 0;
        // A rotation of 0..3 shifts which UV corner each vertex gets, breaking up tiling on grass.
        if (top.equals("block/grass_block_top")) rot = (int) (hash(x, z, 3) * 4);
        float[][] corner = {{u[0], u[1]}, {u[2], u[1]}, {u[2], u[3]}, {u[0], u[3]}};
        float[] uv = new float[8];
        for (int i = 0; i < 4; i++) {
            float[] c = corner[(i + rot) % 4];
            uv[i * 2] = c[0];
            uv[i * 2 + 1] = c[1];
        }
        out.quad(new float[]{x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1}, uv,
                new int[]{shade(tint, ao[0]), shade(tint, ao[1]), shade(tint, ao[2]), shade(tint, ao[3])},
                0, 1, 0, KIND_OPAQUE);
    }

    /** Vertex ambient occlusion (0..3) for one corner, from the three neighbouring columns. */
    private int ao(int x, int z, int h, int dx, int dz) {
        int x1 = dx < 0 ? x - 1 : x + 1;
        int z1 = dz < 0 ? z - 1 : z + 1;
        boolean s1 = heightAt(x1, z) > h || solidExtra(x1, h, z);
        boolean s2 = heightAt(x, z1) > h || solidExtra(x, h, z1);
        boolean corner = heightAt(x1, z1) > h || solidExtra(x1, h, z1);
        // When both side neighbours occlude, the corner is fully dark whatever the diagonal is.
        // Otherwise each occluder removes one level.
        if (s1 && s2) return 0;
        return 3 - (s1 ? 1 : 0) - (s2 ? 1 : 0) - (corner ? 1 : 0);
    }

    private boolean solidExtra(int x, int y, int z) {
        // Leaves never occlude ground corners; only logs do.
        return extra.containsKey(key(x, y, z)) && !leaves.contains(key(x, y, z));
    }

    /** Textured side quad on the face of a column at (x,z), spanning layer y..y+1. */
    private void sideFace(int x, int y, int z, int dx, int dz, String block, int depth) {
        float[] u = sprites.get(block);
        float x0, x1, z0, z1;
        // Vertex order differs per direction so that every side quad winds outward. The first two
        // vertices are the bottom edge and get the darker shade.
        if (dx == 1) {
            x0 = x + 1;
            x1 = x + 1;
            z0 = z + 1;
            z1 = z;
        } else if (dx == -1) {
            x0 = x;
            x1 = x;
            z0 = z;
            z1 = z + 1;
        } else if (dz == 1) {
            x0 = x;
            x1 = x + 1;
            z0 = z + 1;
            z1 = z + 1;
        } else {
            x0 = x + 1;
            x1 = x;
            z0 = z;
            z1 = z;
        }
        // Bottom corners are darkened, more so on the lowest exposed layer.
        int shadeFace = depth == 0 ? 0xB8B8B8 : 0xE6E6E6;
        int tint = block.equals("block/grass_block_side") ? 0xFFFFFF : 0xFFFFFF;
        out.quad(new float[]{x0, y, z0, x1, y, z1, x1, y + 1, z1, x0, y + 1, z0},
                new float[]{u[0], u[3], u[2], u[3], u[2], u[1], u[0], u[1]},
                new int[]{mul(tint, shadeFace), mul(tint, shadeFace), mul(tint, 0xFFFFFF), mul(tint, 0xFFFFFF)},
                dx, 0, dz, KIND_OPAQUE);
        if (block.equals("block/grass_block_side")) {
            // Grass-tinted overlay, nudged outward so it renders over the base side face.
            float[] o = sprites.get("block/grass_block_side_overlay");
            // Offsetting along the face normal keeps the overlay from z-fighting with the base
            // face.
            float eps = 0.002f;
            float ox = dx * eps, oz = dz * eps;
            out.quad(new float[]{x0 + ox, y, z0 + oz, x1 + ox, y, z1 + oz, x1 + ox, y + 1, z1 + oz, x0 + ox, y + 1, z0 + oz},
                    new float[]{o[0], o[3], o[2], o[3], o[2], o[1], o[0], o[1]},
                    new int[]{mul(GRASS, shadeFace), mul(GRASS, shadeFace), GRASS, GRASS},
                    dx, 0, dz, KIND_CUTOUT);
        }
    }

    // ------------------------------------------------------------------- water

    private void water(int x, int z) {
        float[] u = sprites.get("block/water_still");
        // The water surface sits 0.12 below the top of a height-4 shore block.
        float y = WATER + 0.88f;
        out.quad(new float[]{x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1},
                new float[]{u[0], u[1], u[2], u[1], u[2], u[3], u[0], u[3]},
                new int[]{0x3F76E4, 0x3F76E4, 0x3F76E4, 0x3F76E4}, 0, 1, 0, KIND_WATER);
    }

    // ------------------------------------------------------------------- trees

    private void trees() {
        // Jittered grid: at most one tree per cell, placed at a random spot within it.
        int pitch = 6;
        // Cells are 6 blocks wide, and the hash places the tree 0..5 blocks into its cell.
        for (int gx = MINX; gx < MAXX; gx += pitch) {
            for (int gz = MINZ; gz < MAXZ; gz += pitch) {
                int x = gx + (int) (hash(gx, gz, 11) * pitch);
                int z = gz + (int) (hash(gx, gz, 12) * pitch);
                // A 3-block margin keeps radius-2 canopies inside the bounds.
                if (x <= MINX + 2 || x >= MAXX - 2 || z <= MINZ + 2 || z >= MAXZ - 2) continue;
                // Keep the area around and in front of the stage clear.
                boolean onStage = Math.abs(x) < stageHalfWidth + 4 && z > -12;
                if (onStage) continue;
                int h = heightAt(x, z);
                // Bare stone accepts trees only between heights 15 and 21. Heights of WATER + 1 or
                // less are excluded so shore sand stays clear.
                boolean ok = topOf(x, z).equals("block/grass_block_top") || (topOf(x, z).equals("block/stone") && h > 14 && h < 22);
                if (!ok || h <= WATER + 1) continue;
                // Tree chance depends on altitude and on distance toward the back.
                double density = h > 14 ? 0.55 : z < -40 ? 0.60 : 0.42;
                if (hash(x, z, 13) > density) continue;
                double pick = hash(x, z, 14);
                // Anything above 12 becomes a spruce, regardless of pick.
                if (h > 12) spruce(x, h, z);
                else if (pick < 0.30) birch(x, h, z);
                else oak(x, h, z);
            }
        }
    }

    private void oak(int x, int y, int z) {
        int trunk = 4 + (int) (hash(x, z, 21) * 2);
        // Logs start at ground height y, overwriting whatever is already at those keys.
        trunk(x, y, z, trunk, "oak_log");
        int top = y + trunk;
        blob(x, top - 2, z, 2, "oak_leaves", 22);
        blob(x, top - 1, z, 2, "oak_leaves", 23);
        blob(x, top, z, 1, "oak_leaves", 24);
        blob(x, top + 1, z, 1, "oak_leaves", 25);
    }

    private void birch(int x, int y, int z) {
        int trunk = 5 + (int) (hash(x, z, 31) * 2);
        trunk(x, y, z, trunk, "birch_log");
        int top = y + trunk;
        blob(x, top - 2, z, 2, "birch_leaves", 32);
        blob(x, top - 1, z, 2, "birch_leaves", 33);
        blob(x, top, z, 1, "birch_leaves", 34);
        blob(x, top + 1, z, 0, "birch_leaves", 35);
    }

    private void spruce(int x, int y, int z) {
        int trunk = 7 + (int) (hash(x, z, 41) * 3);
        trunk(x, y, z, trunk, "spruce_log");
        int top = y + trunk;
        // Tiered canopy of alternating radii, narrowing to a single block at the tip.
        int[] radius = {0, 1, 2, 1, 2, 1};
        // Index 0 is the trunk top, so layers alternate radius downward from it.
        for (int i = 0; i < radius.length; i++) blob(x, top - i, z, radius[i], "spruce_leaves", 42 + i);
        blob(x, top + 1, z, 0, "spruce_leaves", 49);
    }

    /** A column of logs from y up; a leaf an earlier tree put there stops being a leaf. */
    private void trunk(int x, int y, int z, int height, String log) {
        for (int i = y; i < y + height; i++) {
            extra.put(key(x, i, z), log);
            leaves.remove(key(x, i, z));
        }
    }

    /** Square leaf layer of a given radius centred at (x, y, z); corners are randomly trimmed. */
    private void blob(int cx, int y, int cz, int r, String leaf, int salt) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Each corner of a layer with r > 0 is dropped 60% of the time. A radius of 0
                // gives a single block.
                if (r > 0 && Math.abs(dx) == r && Math.abs(dz) == r && hash(cx + dx, cz + dz, salt) < 0.6) continue;
                long k = key(cx + dx, y, cz + dz);
                // A leaf only fills an empty slot, so it never replaces a log or an earlier leaf.
                if (!extra.containsKey(k)) {
                    extra.put(k, leaf);
                    leaves.add(k);
                }
            }
        }
    }

    // ------------------------------------------------------------------- tree blocks

    private void blocks() {
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (Map.Entry<Long, String> e : extra.entrySet()) {
            long k = e.getKey();
            // Reverses key(). x needs no mask because nothing sits above its field.
            int x = (int) (k >> 40) - 1000, y = (int) ((k >> 20) & 0xFFFFF) - 1000, z = (int) (k & 0xFFFFF) - 1000;
            String block = e.getValue();
            boolean leaf = leaves.contains(k);
            for (int[] d : dirs) {
                long nk = key(x + d[0], y + d[1], z + d[2]);
                String n = extra.get(nk);
                // Faces show toward air; leaf faces also show toward other leaves.
                if (n != null && !(leaf && leaves.contains(nk))) continue;
                // Bottom faces at or below the ground are hidden.
                if (d[1] == -1 && heightAt(x, z) >= y) continue;
                // Drop about half of the leaf-to-leaf faces.
                if (leaf && n != null && hash(x + d[0], y + d[1] * 7, z + d[2] * 13) < 0.5) continue;
                String tex = leaf ? "block/" + block
                        : (d[1] != 0 ? "block/" + block + "_top" : "block/" + block);
                int tint = leaf ? (block.startsWith("birch") ? BIRCH_LEAVES : block.startsWith("spruce") ? SPRUCE_LEAVES : OAK_LEAVES) : 0xFFFFFF;
                cube(x, y, z, d, tex, tint, leaf ? KIND_CUTOUT : KIND_OPAQUE);
            }
        }
    }

    private void cube(int x, int y, int z, int[] d, String tex, int tint, int kind) {
        float[] u = sprites.get(tex);
        float[][] v = faceVerts(x, y, z, d);
        // Downward faces are darkened to about 60%.
        int light = d[1] == -1 ? mul(tint, 0x9A9A9A) : tint;
        out.quad(new float[]{v[0][0], v[0][1], v[0][2], v[1][0], v[1][1], v[1][2], v[2][0], v[2][1], v[2][2], v[3][0], v[3][1], v[3][2]},
                new float[]{u[0], u[3], u[2], u[3], u[2], u[1], u[0], u[1]},
                new int[]{light, light, light, light}, d[0], d[1], d[2], kind);
    }

    /** Four corners of the unit cube face that `d` points out of. */
    private float[][] faceVerts(int x, int y, int z, int[] d) {
        if (d[0] == 1) return new float[][]{{x + 1, y, z + 1}, {x + 1, y, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}};
        if (d[0] == -1) return new float[][]{{x, y, z}, {x, y, z + 1}, {x, y + 1, z + 1}, {x, y + 1, z}};
        if (d[2] == 1) return new float[][]{{x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
        if (d[2] == -1) return new float[][]{{x + 1, y, z}, {x, y, z}, {x, y + 1, z}, {x + 1, y + 1, z}};
        if (d[1] == 1) return new float[][]{{x, y + 1, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
        return new float[][]{{x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y, z}, {x, y, z}};
    }

    // ------------------------------------------------------------------- ground plants

    private void plants() {
        String[] flowers = {"block/poppy", "block/dandelion", "block/cornflower", "block/azure_bluet", "block/oxeye_daisy", "block/allium"};
        for (int x = MINX + 1; x < MAXX; x++) {
            // Rows behind z = -70 get no plants. Columns where a trunk base occupies y = h are
            // skipped.
            for (int z = -70; z < MAXZ; z++) {
                if (!topOf(x, z).equals("block/grass_block_top")) continue;
                int h = heightAt(x, z);
                if (extra.containsKey(key(x, h, z))) continue;
                // Sparser scatter near the stage, none right in front of it.
                boolean onStage = Math.abs(x) < stageHalfWidth + 1 && z > -4 && z < 45;
                if (onStage && z > -2 && z < 16) continue;
                double r = hash(x, z, 51);
                // r < 0.10 gives grass and 0.10..0.16 a flower near the stage, so about 6% flowers
                // there. Elsewhere grass is 30% and flowers 8%.
                double grassDensity = onStage ? 0.10 : 0.30;
                double flowerDensity = onStage ? 0.16 : 0.38;
                if (r < grassDensity) cross(x, h, z, "block/short_grass", GRASS, 0.9f);
                else if (r < flowerDensity) cross(x, h, z, flowers[(int) (hash(x, z, 52) * flowers.length)], 0xFFFFFF, 0.8f);
            }
        }
    }

    /** Classic two-quad billboard X for a single plant tile, emitted as the swaying kind. */
    private void cross(int x, int y, int z, String tex, int tint, float scale) {
        float[] u = sprites.get(tex);
        // Plants are jittered up to ±0.2 from the column centre.
        float jx = (float) (hash(x, z, 61) - 0.5) * 0.4f;
        float jz = (float) (hash(x, z, 62) - 0.5) * 0.4f;
        float cx = x + 0.5f + jx, cz = z + 0.5f + jz;
        float half = 0.45f * scale, top = scale;
        int tintMul = mul(tint, 0xB0B0B0);
        for (int i = 0; i < 2; i++) {
            float sx = i == 0 ? -half : -half;
            // The first quad runs corner to corner along one diagonal, the second along the other,
            // forming the X.
            float sz = i == 0 ? -half : half;
            float ex = -sx, ez = -sz;
            float[] verts = {cx + sx, y, cz + sz, cx + ex, y, cz + ez, cx + ex, y + top, cz + ez, cx + sx, y + top, cz + sz};
            float[] uv = {u[0], u[3], u[2], u[3], u[2], u[1], u[0], u[1]};
            out.quad(verts, uv, new int[]{tintMul, tintMul, tint, tint}, 0, 1, 0, KIND_SWAY);
        }
    }

    // ------------------------------------------------------------------- helpers

    private static final int MINX = MIN_X, MAXX = MAX_X, MINZ = MIN_Z, MAXZ = MAX_Z;

    private static long key(int x, int y, int z) {
        // Packs each coordinate, offset by 1000, into its own 20-bit field: x in bits 40 and up, y
        // in 20..39, z in 0..19. Each coordinate must stay between -1000 and 1047575. Below that
        // range the z term sign-extends over the other fields, and above it a field spills into
        // its neighbour. blocks() decodes with the same offsets.
        return (((long) (x + 1000)) << 40) | (((long) (y + 1000)) << 20) | (z + 1000);
    }

    /** Scales RGB by an ambient-occlusion level (0=darkest .. 3=lit). */
    private static int shade(int rgb, int level) {
        // The four occlusion levels map to brightness 140, 168, 208 and 255 out of 255.
        int b = level == 0 ? 140 : level == 1 ? 168 : level == 2 ? 208 : 255;
        return mul(rgb, (b << 16) | (b << 8) | b);
    }

    /** Per-channel multiply of two packed 0xRRGGBB colors. */
    private static int mul(int a, int b) {
        // Dividing by 255 makes 0xFF a neutral factor. For example, a channel of 0x8D times 0xB0
        // gives 141 × 176 / 255 = 97.
        int r = (((a >> 16) & 0xFF) * ((b >> 16) & 0xFF)) / 255;
        int g = (((a >> 8) & 0xFF) * ((b >> 8) & 0xFF)) / 255;
        int bl = ((a & 0xFF) * (b & 0xFF)) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Cheap deterministic hash -> [0,1), so randomness is stable across runs. */
    static double hash(int x, int z, int salt) {
        long h = x * 374761393L + z * 668265263L + salt * 2147483647L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h = h ^ (h >>> 16);
        // The low 24 bits are divided by 2^24, so the result always falls in [0, 1).
        return (h & 0xFFFFFF) / 16777216.0;
    }

    private static double noise(double x, double z) {
        int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
        double xf = x - xi, zf = z - zi;
        double aV = hash(xi, zi, 1), bV = hash(xi + 1, zi, 1), cV = hash(xi, zi + 1, 1), dV = hash(xi + 1, zi + 1, 1);
        double u = smooth(xf), v = smooth(zf);
        // This is a bilinear blend of four corner hashes with smoothstep weights. It stays within
        // [0, 1) and matches at cell edges.
        return aV + (bV - aV) * u + (cV - aV) * v + (aV - bV - cV + dV) * u * v;
    }

    private static double fbm(double x, double z, int octaves) {
        double total = 0, amp = 0.5, norm = 0;
        for (int i = 0; i < octaves; i++) {
            total += noise(x, z) * amp;
            norm += amp;
            x = x * 2.03 + 17.1;
            z = z * 2.03 - 9.3;
            amp *= 0.5;
        }
        // Dividing by the summed amplitudes keeps the result in [0, 1) for any positive octave
        // count. With zero octaves it divides 0 by 0.
        return total / norm;
    }

    /** Sharp crest used for ridged mountain spines. */
    private static double ridge(double x) {
        // The value peaks at 1 where noise is 0.5. z is fixed, so the ridge varies only along x.
        return 1 - Math.abs(noise(x, 3.7) * 2 - 1);
    }

}
