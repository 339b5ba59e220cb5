/*
 * Gives get and set access to the window's exclusiveFullscreen field for callers that cast the
 * window to this interface.
 */
package nz.telnevio.client.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the window's exclusive fullscreen flag. */
@Mixin(Window.class)
public interface WindowFullscreenAccessor {
    @Accessor("exclusiveFullscreen")
    boolean templenz$exclusiveFullscreen();

    @Mutable
    @Accessor("exclusiveFullscreen")
    void templenz$setExclusiveFullscreen(boolean value);
}
