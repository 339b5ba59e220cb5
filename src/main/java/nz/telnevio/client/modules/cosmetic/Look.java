package nz.telnevio.client.modules.cosmetic;

import java.util.List;
import java.util.function.Consumer;

import nz.telnevio.client.render.Meshes;
import nz.telnevio.client.render.Paint;
import nz.telnevio.client.render.Theme;
import nz.telnevio.cosmetic.Finish;
import nz.telnevio.cosmetic.Finishes;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.Setting;

/**
 * The look settings a module's effect meshes are painted with: a finish, a colour, opacity and glow.
 * The settings are added to the owning module through the adder it hands in.
 */
public final class Look implements Paint {
    /** When a glowing look was last applied, by System.nanoTime(); 0 before any. */
    private static volatile long lastGlow;

    private final ModeSetting finish;
    private final ModeSetting colour;
    private final ColorSetting custom;
    private final NumberSetting opacity;
    private final NumberSetting glow;

    public Look(Consumer<Setting<?>> adder, String defaultFinish) {
        finish = new ModeSetting("Material", Finishes.all().stream().filter(f -> !f.isLegacy()).map(Finish::name).toList(),
                defaultFinish).describe("What the marker is made of.");
        colour = new ModeSetting("Colour", List.of("Theme", "Custom", "Natural"), "Theme")
                .describe("Theme tints the material with your theme colours. Custom tints it with the colour below. Natural keeps the material's own colours.");
        custom = new ColorSetting("Custom colour", 0xFF5AC8FA).describe("Tint used when Colour is Custom.");
        custom.visibleWhen(() -> colour.is("Custom"));
        opacity = new NumberSetting("Opacity", 80, 10, 100, 5, "%").describe("How solid the marker is.");
        glow = new NumberSetting("Glow", 50, 0, 100, 5, "%").describe("How much the marker glows. 0 turns the glow off.");
        for (Setting<?> setting : List.of(finish, colour, custom, opacity, glow)) adder.accept(setting);
    }

    /** Whether a glowing look was painted within the last second, so the glow buffer is needed. */
    public static boolean glowingRecently() {
        return lastGlow != 0 && System.nanoTime() - lastGlow < 1_000_000_000L;
    }

    private Finish material() {
        return Finishes.get(finish.get(), Finishes.GLASS);
    }

    @Override
    public int color(double t) {
        Finish f = material();
        return switch (colour.get()) {
            case "Natural" -> f.natural(t);
            case "Custom" -> f.tinted(t, custom.get());
            default -> f.tinted(t, Theme.color(t));
        };
    }

    @Override
    public float alpha() {
        return opacity.getFloat() / 100f;
    }

    /** Sets the material on {@code mesh}, its accent glowing by {@code t} scaled by the Glow setting. */
    @Override
    public void apply(Meshes mesh, float t) {
        mesh.finish(material());
        mesh.accent(t * bloom(), color(0.5));
        if (bloom() > 0) lastGlow = System.nanoTime();
    }

    @Override
    public float bloom() {
        return glow.getFloat() / 100f * Theme.intensity();
    }
}
