/*
 * Gives client code read access to an online server list entry's private x, y, width and height
 * fields through getters that Mixin generates on the entry class.
 */
package nz.telnevio.client.mixin;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads where a server list row is laid out. */
@Mixin(ServerSelectionList.OnlineServerEntry.class)
public interface EntryGeometryAccessor {
    @Accessor("x")
    int temple$x();

    @Accessor("y")
    int temple$y();

    @Accessor("width")
    int temple$width();

    @Accessor("height")
    int temple$height();
}
