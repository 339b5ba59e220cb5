package nz.telnevio.client.modules.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.io.InputStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.Theme;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Item and armour glint without a resource pack.
 *
 * <p>The {@code enchanted_glint_item.png} and {@code enchanted_glint_armor.png} textures are
 * repainted pixel for pixel on the CPU in the chosen colour and uploaded in their place.</p>
 */
public final class GlintColor extends nz.telnevio.module.Module {
    /**
     * The new textures are registered under these vanilla ids, so they are drawn in place of the
     * stock glint.
     */
    private static final Identifier ITEM = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    private static final Identifier ARMOR = Identifier
            .withDefaultNamespace("textures/misc/enchanted_glint_armor.png");

    /** The last constructed module, for static lookup. */
    private static volatile GlintColor instance;

    private final ModeSetting colors;
    private final ColorSetting custom;
    private final NumberSetting brightness;
    private final NumberSetting speed;
    private final NumberSetting strength;

    /** Per-texture caches for the brightness profile and last upload signature. */
    private final Recolour item = new Recolour(ITEM);
    private final Recolour armor = new Recolour(ARMOR);

    /** One glint surface together with its cached source shape and currently uploaded colour. */
    private static final class Recolour {
        final Identifier id;
        float[] shade;
        byte[] level;
        int width;
        int height;
        GlintTexture texture;
        /**
         * -1 means nothing has been uploaded. A real tint always carries a brightness byte of 20
         * to 200, so it is never -1.
         */
        int applied = -1;

        Recolour(Identifier id) {
            this.id = id;
        }
    }

    /** Dynamic texture sampled with repeat addressing and linear filtering. */
    private static final class GlintTexture extends DynamicTexture {
        GlintTexture(String label, int width, int height) {
            super(label, width, height, true);
            // Repeat addressing lets the scrolling glint tile across the surface.
            sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
        }
    }

    /** Registers the cosmetic, its settings and the per-tick recolouring. */
    public GlintColor() {
        super("Glint Color", Category.COSMETICS,
                "Changes the colour, speed and strength of the enchantment glint on items and armour.");
        colors = add(new ModeSetting("Color", List.of("Theme", "Custom", "Rainbow"), "Theme")
                .describe("Theme uses the HUD accent. Custom uses the colour below. Rainbow cycles through colours."));
        custom = add(new ColorSetting("Custom color", 0xFFE9B949).themed()
                .describe("Glint colour when Color is Custom.")
                .visibleWhen(() -> colors.is("Custom")));
        brightness = add(new NumberSetting("Brightness", 100, 20, 200, 5, "%")
                .describe("How bright the glint is."));
        speed = add(new NumberSetting("Speed", 100, 0, 400, 10, "%")
                .describe("Glint speed. 0 stops it."));
        strength = add(new NumberSetting("Strength", 100, 10, 200, 5, "%")
                .describe("Glint strength, applied on top of Minecraft's Glint Strength accessibility setting."));
        on(TickEvent.class, event -> tick());
        // Static lookups always see the most recently constructed instance.
        instance = this;
    }

    /** Returns the active module for item rendering hooks, or null when glint recolouring is off. */
    public static GlintColor active() {
        return instance != null && instance.isEnabled() ? instance : null;
    }

    /** Returns the speed setting as a multiplier. */
    public double speedFactor() {
        return speed.get() / 100.0;
    }

    /** Returns the user multiplier applied on top of Minecraft's Glint Strength setting. */
    public double strengthFactor() {
        return strength.get() / 100.0;
    }

    /** Resolves the current theme, custom, or time-driven colour for the configured mode. */
    private int colour() {
        return switch (colors.get()) {
            case "Custom" -> custom.get();
            case "Rainbow" -> Fx.hue(Theme.time() * 0.12);
            default -> Theme.color(0);
        };
    }

    /** Retints both glint textures every tick; the brightness percentage is carried in the top byte. */
    private void tick() {
        if (!isEnabled())
            return;
        // Example: brightness 100 and colour 0xE9B949 give tint 0x64E9B949.
        int tint = (colour() & 0xFFFFFF) | Math.round(brightness.getFloat()) << 24;
        apply(item, tint);
        apply(armor, tint);
    }

    /**
     * Maps each source shade to a tinted brightness ramp.
     * Highlights are biased toward white without erasing the selected hue.
     */
    private void apply(Recolour surface, int tint) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // The texture counts as ours only while the manager still holds this exact object. If
            // the id was registered again, a new texture is built.
            boolean exists = surface.texture != null && minecraft.getTextureManager().getTexture(surface.id) == surface.texture;
            // Skips the upload when the tint is unchanged, or has only drifted slightly, as a
            // slowly cycling rainbow does.
            if (exists && (surface.applied == tint || close(surface.applied, tint)))
                return;
            // The source art is read only once per module instance. onDisable does not clear it.
            if (surface.shade == null) {
                /*
                 * Read the art once and normalise to its brightest pixel, so the profile is the
                 * enchant shape alone.
                 */
                try (InputStream stream = minecraft.getResourceManager().open(surface.id);
                        NativeImage image = NativeImage.read(stream)) {
                    surface.width = image.getWidth();
                    surface.height = image.getHeight();
                    surface.shade = new float[surface.width * surface.height];
                    // peak starts at 1, so an all-black image does not divide by zero.
                    float peak = 1;
                    for (int y = 0; y < surface.height; y++)
                        for (int x = 0; x < surface.width; x++) {
                            int colour = image.getPixel(x, y);
                            // A pixel's brightness is its largest channel.
                            int value = Math.max((colour >> 16) & 0xFF, Math.max((colour >> 8) & 0xFF, colour & 0xFF));
                            surface.shade[y * surface.width + x] = value;
                            peak = Math.max(peak, value);
                        }
                    for (int i = 0; i < surface.shade.length; i++)
                        surface.shade[i] /= peak;
                    // The shade is quantised to 0..255 so the lookup table below can index it
                    // directly.
                    surface.level = new byte[surface.shade.length];
                    for (int i = 0; i < surface.shade.length; i++)
                        surface.level[i] = (byte) Math.round(surface.shade[i] * 255);
                }
            }
            if (!exists) {
                surface.texture = new GlintTexture("temple-glint", surface.width, surface.height);
                minecraft.getTextureManager().register(surface.id, surface.texture);
            }
            // The brightness percent becomes a multiplier: 100 gives 1.0, 200 gives 2.0.
            float gain = ((tint >>> 24) & 0xFF) / 100f;
            int rgb = tint & 0xFFFFFF;
            int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
            /*
             * Precompute the 256 possible brightness levels once, so the per pixel loop is only a lookup.
             */
            int[] lut = new int[256];
            for (int v = 0; v < 256; v++) {
                // Gamma 0.7 lifts the mid-tones. For example, level 128 becomes about 0.62.
                double s = Math.pow(v / 255.0, 0.7);
                float c = (float) Math.min(1, s * gain * 1.6f);
                // hot is 0 while c is 0.7 or less, and rises to 0.55 at c = 1. That blends each
                // channel up to 55% toward white. A pure red tint at full level gives green and
                // blue round(255 × 0.55) = 140.
                float hot = Math.max(0, c - 0.7f) / 0.3f * 0.55f;
                int r = Math.min(255, Math.round((tr + (255 - tr) * hot) * c));
                int g = Math.min(255, Math.round((tg + (255 - tg) * hot) * c));
                int b = Math.min(255, Math.round((tb + (255 - tb) * hot) * c));
                // The output is always fully opaque.
                lut[v] = 0xFF000000 | r << 16 | g << 8 | b;
            }
            NativeImage pixels = surface.texture.getPixels();
            for (int y = 0; y < surface.height; y++)
                for (int x = 0; x < surface.width; x++)
                    pixels.setPixel(x, y, lut[surface.level[y * surface.width + x] & 0xFF]);
            surface.texture.upload();
            surface.applied = tint;
        } catch (Exception ignored) {
            surface.applied = tint;
        }
    }

    /**
     * Close enough to skip re-upload: same top byte and every colour channel within 2.
     */
    private static boolean close(int a, int b) {
        // An unset -1 never counts as close, so the first upload always happens.
        if (a == -1 || a >>> 24 != b >>> 24)
            return false;
        // Shifts 0, 8 and 16 cover blue, green and red.
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 2)
                return false;
        return true;
    }

    /** Releases owned dynamic textures and clears cached upload state. */
    @Override
    protected void onDisable() {
        Minecraft minecraft = Minecraft.getInstance();
        for (Recolour surface : new Recolour[] { item, armor }) {
            // Releases the texture only if the manager still holds ours.
            if (surface.texture != null && minecraft.getTextureManager().getTexture(surface.id) == surface.texture)
                minecraft.getTextureManager().release(surface.id);
            surface.texture = null;
            // Reset so the next enable builds and uploads a new texture.
            surface.applied = -1;
        }
    }
}
