package nz.telnevio.client.modules.render;

import java.util.List;

import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;

/**
 * Per-overlay toggles for screen clutter: the vignette, the pumpkin head mask,
 * the nether portal tint, and the fire that bites you while you burn, plus a
 * third-person camera noclip. Each effect has its own static check.
 */
public final class CleanView extends Module
{
    /**
     * Set by the constructor, so the static checks read the most recently constructed module.
     */
    private static volatile CleanView instance;

    private final BoolSetting vignette, pumpkin, portal, cameraNoclip;
    private final ModeSetting fire;

    public CleanView()
    {
        super("Clean View", Category.RENDER,
                "Removes screen clutter: the vignette, pumpkin overlay, nether portal effect "
                        + "and fire overlay. Can also let the third-person camera see through blocks.");

        vignette = add(new BoolSetting("No vignette", true)
                .describe("Removes the darkening at the edges of the screen."));
        pumpkin = add(new BoolSetting("No pumpkin mask", true)
                .describe("Removes the overlay from wearing a carved pumpkin."));
        portal = add(new BoolSetting("No portal swirl", true)
                .describe("Removes the tint and distortion from nether portals and nausea."));

        fire = add(new ModeSetting("Fire", List.of("Low", "Hidden", "Vanilla"), "Low")
                .describe("Low moves the flames to the bottom of the screen. "
                        + "Hidden removes them. Vanilla is unchanged."));

        cameraNoclip = add(new BoolSetting("Camera noclip", false)
                .describe("In third person (F5), the camera stays at its full distance and passes "
                        + "through blocks instead of moving in front of walls. Freelook has its own setting."));

        instance = this;
    }

    /** The live instance if the module itself is on, else null. Private: use the per-effect checks. */
    private static CleanView active()
    {
        // While the module is off every check below returns false or 0, whatever its individual
        // toggles say.
        return instance != null && instance.isEnabled() ? instance : null;
    }

    public static boolean noVignette()
    {
        CleanView c = active();
        return c != null && c.vignette.get();
    }

    public static boolean noPumpkin()
    {
        CleanView c = active();
        return c != null && c.pumpkin.get();
    }

    public static boolean noPortal()
    {
        CleanView c = active();
        return c != null && c.portal.get();
    }

    /** Negative scale to hide the fire, zero to leave it alone, positive to move
     *  the flames down that much of the screen. */
    public static float fireDrop()
    {
        CleanView c = active();
        // Turning the module off acts the same as choosing Vanilla.
        if (c == null || c.fire.is("Vanilla")) return 0;
        // -1 signals Hidden. Low moves the flames 0.35 of the screen height down.
        return c.fire.is("Hidden") ? -1 : 0.35f;
    }

    /** Whether the third-person camera should keep its full distance and clip through
     *  blocks, rather than being pulled in front of any wall between it and the player. */
    public static boolean cameraNoclip()
    {
        CleanView c = active();
        // This is only this module's toggle. Freelook's camera setting is separate.
        return c != null && c.cameraNoclip.get();
    }
}
