package nz.telnevio.client.modules.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.ShapeBatch;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.UiScale;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.Entities;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.Friends;
import nz.telnevio.client.util.VisualRange;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

import org.joml.Matrix3x2fStack;

/**
 * Through-wall entity highlight, as screen frames, {@link WorldEsp} hitboxes, silhouettes or the vanilla outline.
 */
public final class Esp extends Module {
    /**
     * Set by the constructor so the static outline and fill hooks can reach the module. It is null
     * until one is built.
     */
    private static volatile Esp instance;

    private final EntitySelection entities;
    private final NumberSetting range;
    private final ModeSetting mode;
    private final BoolSetting outline;
    private final NumberSetting fill;
    private final NumberSetting lineWidth;
    private final NumberSetting expand;
    private final ModeSetting colorMode;
    private final ColorSetting playerColor;
    private final ColorSetting hostileColor;
    private final ColorSetting passiveColor;
    private final ColorSetting otherColor;
    private final ColorSetting staticColor;
    private final BoolSetting names;
    private final BoolSetting healthBar;
    private final BoolSetting distance;
    private final NumberSetting maxTargets;

    public Esp() {
        super("ESP", Category.RENDER, "Highlights selected entities through walls with boxes, silhouettes or outlines.");
        instance = this;
        entities = add(new EntitySelection("Entities", defaults()).describe("Choose which entity types are highlighted."));
        range = add(new NumberSetting("Range", 128, 8, 512, 4, " m").describe("Only highlights entities within this distance."));
        maxTargets = add(new NumberSetting("Target limit", 64, 8, 256, 8, "").describe("Only the nearest entities, up to this many, get boxes and labels."));
        group("Look");
        mode = add(new ModeSetting("Mode", List.of("Box", "Corners", "Hitbox", "Shaded", "Glow"), "Box").describe("""
                Box draws a flat frame with a light fill. Corners draws only the frame's corners. Hitbox draws a 3D \
                wireframe of the hitbox and works at any distance. Shaded fills the entity's silhouette with a thin \
                border. Glow draws only the outline. Shaded and Glow only work on entities that are on screen and \
                within Minecraft's entity render distance."""));
        outline = add(new BoolSetting("Outline", true).describe("Draws the border around the silhouette.")
                .visibleWhen(() -> mode.is("Shaded")));
        fill = add(new NumberSetting("Fill opacity", 85, 0, 100, 1, "%").describe("How solid the fill is.")
                .visibleWhen(() -> !mode.is("Glow")));
        lineWidth = add(new NumberSetting("Line width", 1, 1, 3, 0.5, " px").describe("Line width in screen pixels.")
                .visibleWhen(() -> mode.is("Hitbox") || flat()));
        expand = add(new NumberSetting("Box padding", 0, 0, 0.4, 0.02, " b")
                .describe("Expands the hitbox slightly so lines do not sit on the model.")
                .visibleWhen(() -> mode.is("Hitbox")));

        group("Colours");
        colorMode = add(new ModeSetting("Color", List.of("Type", "Theme", "Health", "Distance", "Static"), "Type")
                .describe("Type colours players, hostiles, passives and others separately. Theme uses the HUD accent. Health goes from green to red. Distance goes from red when close to green when far. Static uses one colour."));
        playerColor = add(new ColorSetting("Players", 0xFFFFFFFF).themed().describe("Player colour in Type mode.").visibleWhen(() -> colorMode.is("Type")));
        hostileColor = add(new ColorSetting("Hostiles", 0xFFFF5A5A).describe("Hostile mob colour in Type mode.").visibleWhen(() -> colorMode.is("Type")));
        passiveColor = add(new ColorSetting("Passives", 0xFF34C759).describe("Animal colour in Type mode.").visibleWhen(() -> colorMode.is("Type")));
        otherColor = add(new ColorSetting("Others", 0xFFAEB4BE).describe("Items, vehicles and everything else in Type mode.").visibleWhen(() -> colorMode.is("Type")));
        staticColor = add(new ColorSetting("Static color", 0xFFE9B949).themed().describe("Colour in Static mode.").visibleWhen(() -> colorMode.is("Static")));
        group("Labels");
        names = add(new BoolSetting("Names", true).describe("Shows a name label above each entity."));
        distance = add(new BoolSetting("Distance", true).describe("Shows distance in the label."));
        healthBar = add(new BoolSetting("Health bar", true).describe("Shows a health bar next to living entities."));
    }

    public static Esp instance() { return instance; }

    /** Default selection: every monster type plus players. */
    private static List<String> defaults() {
        // This is a fresh list, so adding the player entry leaves the catalog's own list
        // untouched.
        List<String> list = new ArrayList<>(EntityCatalog.idsInCategory("monster"));
        list.add("minecraft:player");
        return list;
    }

    /**
     * These rules are shared by every mode: never the local player, never dead or invisible
     * entities, only selected types, and only within range. The radius is squared to compare
     * against distanceToSqr without a square root.
     */
    private boolean shows(Entity entity, LocalPlayer player) {
        if (entity == player || !entity.isAlive() || entity.isInvisible()) return false;
        if (!entities.has(Entities.id(entity))) return false;
        double r = VisualRange.of(range.get());
        return entity.distanceToSqr(player) <= r * r;
    }

    /** Whether the vanilla outline should be drawn for this entity (Glow, or Shaded with its border on). */
    public boolean glows(Entity e) {
        // Checked first so a disabled module never draws outlines, even though the hooks keep
        // asking.
        if (!isEnabled()) return false;
        Minecraft client = Minecraft.getInstance();
        // Glow always wants the vanilla outline. Shaded wants it only while its border is on.
        boolean wants = mode.is("Glow") || (mode.is("Shaded") && outline.get());
        return wants && client.player != null && shows(e, client.player);
    }

    /** The outline colour, without alpha. */
    public int outlineColor(Entity e) {
        // Alpha is masked off, so a friend tint also loses its alpha here.
        return colorFor(e) & 0xFFFFFF;
    }

    /** The Shaded silhouette fill, or {@code 0} to skip. */
    public int fillArgb(Entity e) {
        Minecraft client = Minecraft.getInstance();
        // Every reason to skip, zero opacity included, returns the same 0.
        if (!isEnabled() || !mode.is("Shaded") || fill.get() <= 0 || client.player == null || !shows(e, client.player)) return 0;
        // Converts the percent to an alpha byte: 85% gives round(216.75) = 217.
        int a = Math.round(fill.getFloat() / 100f * 255);
        return (a << 24) | (colorFor(e) & 0xFFFFFF);
    }

    /**
     * Empty until the first selection, so render and collect can iterate before any tick.
     */
    private List<Entity> tickTargets = List.of();
    /** The tick {@code tickTargets} was selected for, and the level it came from. */
    private long tickTargetsAt = Long.MIN_VALUE;
    /**
     * Compared by identity, so a world change within the same game time still reselects.
     */
    private ClientLevel tickTargetsLevel;
    private static final int STRATUM_EVERY = 12;

    /** Targets selected once per tick (or on level change); removed entities are dropped in between. */
    private List<Entity> targets(Minecraft client, LocalPlayer player) {
        // Render and collect both call this every frame. Caching per game tick means filtering and
        // sorting run at most once per tick per level.
        long now = client.level.getGameTime();
        if (now != tickTargetsAt || client.level != tickTargetsLevel) {
            tickTargets = pickTargets(client, player);
            tickTargetsAt = now;
            tickTargetsLevel = client.level;
        } else {
            // The list is rebuilt only once a removed entity is found, so frames with nothing
            // removed allocate nothing.
            for (int i = 0; i < tickTargets.size(); i++) {
                if (tickTargets.get(i).isRemoved()) {
                    tickTargets = tickTargets.stream().filter(e -> !e.isRemoved()).toList();
                    break;
                }
            }
        }
        return tickTargets;
    }

    private List<Entity> pickTargets(Minecraft client, LocalPlayer player) {
        List<Entity> all = new ArrayList<>();
        for (Entity e : client.level.entitiesForRendering()) if (shows(e, player)) all.add(e);
        int cap = maxTargets.getInt();
        // Nearest first, so the cap keeps the closest ones and render can walk backwards for
        // far-to-near order.
        all.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        return all.size() > cap ? all.subList(0, cap) : all;
    }

    /** Adds the Hitbox mode wireframes and the Shaded mode fills to the world pass. */
    public void collect(List<WorldEsp.Box> out) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        boolean shaded = mode.is("Shaded");
        if (!isEnabled() || !(shaded || mode.is("Hitbox")) || player == null || client.level == null) return;
        float pt = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The Hitbox fill tops out at alpha 90, not 255. At 85% it is round(76.5) = 77.
        int fillA = Math.round(fill.getFloat() / 100f * 90);
        for (Entity e : targets(client, player)) {
            int rgb = colorFor(e) & 0xFFFFFF;
            // The bounding box sits at the current position. Shifting it by the interpolated
            // position minus the current one keeps it on the model between ticks. A Hitbox is then
            // padded by Box padding on every side.
            AABB box = e.getBoundingBox().move(e.getPosition(pt).subtract(e.position()));
            // Shaded submits its fill alone; its border is the vanilla outline.
            if (shaded) out.add(new WorldEsp.Box(box, 0, fillArgb(e), 0));
            // A fill of 0 is passed, rather than a transparent colour, when the fill alpha rounds
            // to nothing.
            else out.add(new WorldEsp.Box(box.inflate(expand.get()), 0xFF000000 | rgb, fillA > 0 ? (fillA << 24) | rgb : 0, lineWidth.getFloat() / 100f));
        }
    }

    public void render(GuiGraphicsExtractor gfx, DeltaTracker delta, Projection projection) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        boolean flat = flat();
        if (!isEnabled() || player == null || client.level == null) return;
        // With no frame and every label part off, this pass has nothing to draw. The other modes
        // draw elsewhere.
        if (!flat && !names.get() && !healthBar.get() && !distance.get()) return;
        if (!projection.ready()) return;

        float pt = delta.getGameTimeDeltaPartialTick(false);
        int screenW = gfx.guiWidth();
        int screenH = gfx.guiHeight();
        float scale = UiScale.factor();
        // One physical pixel in GUI units, for example 1/3 at GUI scale 3. It never exceeds 1,
        // even when the scale reports below 1.
        float hair = 1f / Math.max(1f, client.getWindow().getGuiScale());
        // Whole pixels only, at least one: 2.5 rounds to 3.
        int px = Math.max(1, Math.round(lineWidth.getFloat()));
        int shown = 0;

        List<Entity> draw = targets(client, player);
        pendingText = 0;
        // Far-to-near, so nearer boxes overdraw the ones behind and the labels stay legible.
        for (int i = draw.size() - 1; i >= 0; i--) {
            Entity e = draw.get(i);
            float[] box = screenBox(e, pt, screenW, screenH, projection);
            if (box == null) continue;
            // Every STRATUM_EVERY drawn targets, flush the current group and start a new stratum.
            if (shown++ % STRATUM_EVERY == 0) {
                endGroup(gfx);
                gfx.nextStratum();
            }
            float minX = box[0], minY = box[1], maxX = box[2], maxY = box[3];
            // The colour is forced opaque whatever alpha colorFor returns.
            int argb = 0xFF000000 | colorFor(e);

            if (flat) frame(minX, minY, maxX, maxY, hair, px, argb);

            if (healthBar.get() && e instanceof LivingEntity) {
                float h = Entities.healthFraction(e);
                // The bar sits 3 hair left of the box and is 4 hair wide. Its fill is inset one
                // hair and rises from the bottom, so h = 0.5 fills the lower half.
                float x1 = minX - hair * 3;
                float x0 = x1 - hair * 4;
                Draw2D.pixelRect(shapes, x0, minY - hair, x1, maxY + hair, 0xB0000000);
                Draw2D.pixelRect(shapes, x0 + hair, maxY - (maxY - minY) * h, x1 - hair, maxY, healthColor(h));
            }

            if (names.get() || distance.get()) {
                // The label is centred on the box, 3 hair above its top, and label() builds it
                // upward from there.
                label(e, player, (minX + maxX) / 2f, minY - hair * 3, scale, hair, argb);
            }
        }
        // Closes the last group, which the loop never closes itself.
        endGroup(gfx);
    }

    /** One group's rectangles and frames, flushed by {@link #endGroup} before their labels. */
    private final ShapeBatch shapes = new ShapeBatch();

    /** Label text queued during a group and drawn by {@link #endGroup} on top of its shapes. */
    private Run[] textRuns = new Run[48];
    /**
     * textAt holds three floats per entry (x, y, scale), so it is three times as long as the other
     * two arrays.
     */
    private int[] textColours = new int[48];
    private float[] textAt = new float[144];
    private int pendingText;

    private void queueText(Run run, int colour, float x, float y, float scale) {
        // All three arrays grow together when full and keep their 1:3 ratio: 48 runs become 96,
        // and 144 floats become 288.
        if (pendingText == textRuns.length) {
            textRuns = Arrays.copyOf(textRuns, pendingText * 2);
            textColours = Arrays.copyOf(textColours, pendingText * 2);
            textAt = Arrays.copyOf(textAt, pendingText * 6);
        }
        textRuns[pendingText] = run;
        textColours[pendingText] = colour;
        textAt[pendingText * 3] = x;
        textAt[pendingText * 3 + 1] = y;
        textAt[pendingText * 3 + 2] = scale;
        pendingText++;
    }

    /** Flush the group's rectangles and frames, then its labels on top of them. */
    private void endGroup(GuiGraphicsExtractor gfx) {
        shapes.flush(gfx);
        // Shapes are flushed even when no text is queued, so frames drawn without labels still
        // appear.
        if (pendingText == 0) return;
        Font font = Minecraft.getInstance().font;
        Matrix3x2fStack stack = gfx.pose();
        for (int i = 0; i < pendingText; i++) {
            float s = textAt[i * 3 + 2];
            stack.pushMatrix();
            // Translate before scale, so the text scales around its own anchor point.
            stack.translate(textAt[i * 3], textAt[i * 3 + 1]);
            stack.scale(s, s);
            gfx.text(font, textRuns[i].text(), 0, 0, textColours[i], false);
            stack.popMatrix();
            textRuns[i] = null; // do not keep a world's labels alive between groups
        }
        pendingText = 0;
    }

    /** Screen-facing modes: one frame per entity, drawn in the 2D pass. */
    private boolean flat() {
        return mode.is("Box") || mode.is("Corners");
    }

    /** Draws the Box or Corners frame over a dark backing outline. */
    private void frame(float minX, float minY, float maxX, float maxY, float hair, int width, int argb) {
        int rgb = argb & 0xFFFFFF;
        if (mode.is("Box")) {
            // The Box fill caps at alpha 40. At 85% that is 34, fading to 34 / 5 = 6 at the bottom
            // edge.
            int fillA = Math.round(fill.getFloat() / 100f * 40);
            if (fillA > 0) {
                // The gradient takes physical pixels. Edges snap to whole GUI units and are then
                // multiplied by the GUI scale, so 10.4 at scale 2 becomes 10, then 20.
                float invHair = 1f / hair;
                shapes.gradient(
                        Math.round(Math.round(minX) * invHair), Math.round(Math.round(minY) * invHair),
                        Math.round(Math.round(maxX) * invHair), Math.round(Math.round(maxY) * invHair),
                        (fillA << 24) | rgb, ((fillA / 5) << 24) | rgb
                );
            }
            // The dark backing sits one hair outside and is two pixels wider, so the coloured
            // frame keeps an edge on any background.
            Draw2D.pixelOutline(shapes, minX - hair, minY - hair, maxX + hair, maxY + hair, width + 2, 0x78000000);
            Draw2D.pixelOutline(shapes, minX, minY, maxX, maxY, width, argb);
        } else {
            // Corner arms are 28% of the shorter side: a 50 by 100 box gives 14.
            float corner = Math.min(maxX - minX, maxY - minY) * 0.28f;
            Draw2D.pixelCorners(shapes, minX - hair, minY - hair, maxX + hair, maxY + hair, width + 2, corner + hair, 0x78000000);
            Draw2D.pixelCorners(shapes, minX, minY, maxX, maxY, width, corner, argb);
        }
    }

    /**
     * Three stops: red at 0, yellow at 0.5, green at 1. A value of 0.75 lands halfway from yellow
     * to green.
     */
    private static int healthColor(float fraction) {
        return fraction > 0.5f
                ? Fx.lerp(0xFFFFD60A, 0xFF34C759, (fraction - 0.5f) * 2)
                : Fx.lerp(0xFFFF453A, 0xFFFFD60A, fraction * 2);
    }

    /**
     * The eight bound corners projected into screen space, or null when any corner does not project or
     * the resulting box is off screen, too small or too large.
     */
    private static float[] screenBox(Entity e, float pt, int screenW, int screenH, Projection projection) {
        // Uses the same interpolated position as the Hitbox wireframe.
        AABB p = e.getBoundingBox().move(e.getPosition(pt).subtract(e.position()));
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, covering all eight corners.
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? p.minX : p.maxX;
            double y = (i & 2) == 0 ? p.minY : p.maxY;
            double z = (i & 4) == 0 ? p.minZ : p.maxZ;
            float[] s = projection.toScreen(x, y, z, screenW, screenH);
            // One corner that fails to project drops the whole entity rather than leaving a
            // partial box.
            if (s == null) return null;
            minX = Math.min(minX, s[0]);
            minY = Math.min(minY, s[1]);
            maxX = Math.max(maxX, s[0]);
            maxY = Math.max(maxY, s[1]);
        }
        // Entirely off screen.
        if (maxX < 0 || maxY < 0 || minX > screenW || minY > screenH) return null;
        // Only the width is tested: anything under 2 GUI units wide is skipped.
        if (maxX - minX < 2) return null;
        // Larger than the screen.
        if (maxX - minX > screenW || maxY - minY > screenH) return null;
        return new float[]{minX, minY, maxX, maxY};
    }

    private int colorFor(Entity e) {
        Minecraft client = Minecraft.getInstance();
        // A friend is never lost in the crowd, whatever the colour mode is showing the rest as.
        int tint = Friends.tintFor(e);
        if (tint != 0) return tint;
        return switch (colorMode.get()) {
            // Each entity gets a fixed offset from its id, so theme colours differ between
            // entities but stay steady across frames.
            case "Theme" -> Theme.color(e.getId() * 0.037);
            case "Health" -> Fx.lerp(0xFFFF453A, 0xFF34C759, Entities.healthFraction(e));
            // Distance saturates at 48 blocks, so 24 blocks is halfway from red to green. Without
            // a local player the colour counts as far.
            case "Distance" -> Fx.lerp(0xFFFF453A, 0xFF34C759,
                    client.player == null ? 1f : (float) Math.min(1, Math.sqrt(e.distanceToSqr(client.player)) / 48));
            case "Static" -> staticColor.get();
            // Players are checked before category, so a player never takes a category colour.
            // Every category other than MONSTER and MISC counts as passive.
            default -> e instanceof Player ? playerColor.get()
                    : switch (e.getType().getCategory()) {
                        case MONSTER -> hostileColor.get();
                        case MISC -> otherColor.get();
                        default -> passiveColor.get();
                    };
        };
    }

    /**
     * Width is in unscaled font units and is multiplied by the label scale where it is used.
     */
    private record Run(Component text, int width) {}

    /** Measured {@link Run}s cached by their text, so label widths are not remeasured every frame. */
    private final Map<String, Run> semibold = new HashMap<>();
    /**
     * Kept separate from semibold because the same string measures differently in each font.
     */
    private final Map<String, Run> medium = new HashMap<>();

    /** Scratch buffers for one label's runs and their colours. */
    private final Run[] labelParts = new Run[3];
    private final int[] labelColours = new int[3];

    private static Run run(Map<String, Run> cache, String text, FontDescription font) {
        Run run = cache.get(text);
        if (run == null) {
            // Cleared wholesale past 512 entries, so changing names and distances cannot grow the
            // cache without bound.
            if (cache.size() > 512) cache.clear();
            Component c = Fonts.text(text, font);
            run = new Run(c, Minecraft.getInstance().font.width(c));
            cache.put(text, run);
        }
        return run;
    }

    @Override
    protected void onEnable() { semibold.clear(); medium.clear(); }

    private void label(Entity e, LocalPlayer player, float cx, float labelBottom, float scale, float hair, int argb) {
        Font font = Minecraft.getInstance().font;
        // Label text is drawn at half the UI scale.
        float s = 0.5f * scale;

        // Name, distance and health, in left-to-right order.
        Run[] parts = labelParts;
        int[] colours = labelColours;
        int count = 0;
        if (names.get()) {
            parts[count] = run(semibold, e.getName().getString(), Fonts.SEMIBOLD);
            colours[count++] = 0xFFFFFFFF;
        }
        if (distance.get()) {
            parts[count] = run(medium, Math.round(Math.sqrt(e.distanceToSqr(player))) + "m", Fonts.MEDIUM);
            colours[count++] = 0xFFA9AFBA;
        }
        // Health text appears only while Names is on.
        if (e instanceof LivingEntity living && names.get()) {
            float hp = living.getHealth() + living.getAbsorptionAmount();
            // Below 10 one decimal is shown: 7.26 gives 73 tenths, shown as "7.3". From 10 up it
            // rounds to a whole number: 12.6 shows as "13".
            int tenths = Math.round(hp * 10);
            parts[count] = run(semibold, hp >= 10 ? Integer.toString(Math.round(hp)) : tenths / 10 + "." + tenths % 10, Fonts.SEMIBOLD);
            colours[count++] = healthColor(Entities.healthFraction(e));
        }
        if (count == 0) return;

        float gap = 3.5f * scale;
        float text = 0;
        for (int i = 0; i < count; i++) text += parts[i].width() * s;
        text += gap * (count - 1);

        float pad = 4f * scale;
        float dot = 3f * scale;
        // The scaled line height plus 3.5 of vertical padding.
        float height = font.lineHeight * s + 3.5f * scale;
        // Left to right: pad, dot, gap, text runs with gaps between them, then pad.
        float width = pad * 2 + dot + gap + text;

        float left = cx - width / 2;
        float labelTop = labelBottom - height;
        Draw2D.pixelRound(shapes, left - hair, labelTop - hair, left + width + hair, labelTop + height + hair, 4, 0x40000000);
        Draw2D.pixelRound(shapes, left, labelTop, left + width, labelTop + height, 3, 0xD0121418);
        // A dot in the entity's colour, vertically centred, ties the label to its box.
        Draw2D.pixelRound(shapes, left + pad, labelTop + (height - dot) / 2, left + pad + dot, labelTop + (height + dot) / 2, 2, argb);

        // The batch is flushed before this string is drawn, so it lands on top of the pill.
        float x = left + pad + dot + gap;
        float y = labelTop + (height - font.lineHeight * s) / 2 + 0.5f * scale;
        for (int i = 0; i < count; i++) {
            queueText(parts[i], colours[i], x, y, s);
            x += parts[i].width() * s + gap;
        }
    }

    private static Vec3 center(Entity e) {
        return e.getBoundingBox().getCenter();
    }
}
