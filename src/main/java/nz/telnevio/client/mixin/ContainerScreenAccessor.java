/*
 * Exposes a container screen's private left and top position and panel width to client code
 * through getters that Mixin generates.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads where a container screen's panel sits. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor("leftPos")
    int temple$leftPos();

    @Accessor("topPos")
    int temple$topPos();

    @Accessor("imageWidth")
    int temple$imageWidth();
}
