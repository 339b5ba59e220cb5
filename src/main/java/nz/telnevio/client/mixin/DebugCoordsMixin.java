/*
 * When Streamer Mode asks, removes position-related lines from both F3 debug text lists before the
 * overlay uses them.
 */
package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.List;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import nz.telnevio.client.modules.client.StreamerMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DebugScreenOverlay.class)
public abstract class DebugCoordsMixin {
    // Streamer Mode drops the position, chunk and targeted block lines from F3.
    @ModifyReturnValue(method = {"getGameInformation", "getSystemInformation"}, at = @At("RETURN"))
    private List<String> temple$hidePosition(List<String> lines) {
        // Matching is by prefix, so any line starting with "Chunk" or "Targeted" is removed,
        // whatever follows. The list is edited in place, which needs a mutable list.
        if (StreamerMode.hidesF3()) lines.removeIf(line -> line.startsWith("XYZ:") || line.startsWith("Block:")
                || line.startsWith("Chunk") || line.startsWith("Targeted"));
        return lines;
    }
}
