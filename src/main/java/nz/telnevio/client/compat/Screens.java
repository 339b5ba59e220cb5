package nz.telnevio.client.compat;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

/** Screens the overlay builds itself. */
public final class Screens {

    private Screens() { }

    /** The options screen.  The flag is not used. */
    public static OptionsScreen options(Screen parent,
                                        Options options, boolean withProfilers) {
        return new OptionsScreen(parent, options);
    }
}
