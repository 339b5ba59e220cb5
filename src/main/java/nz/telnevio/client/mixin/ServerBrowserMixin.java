package nz.telnevio.client.mixin;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.resources.Identifier;

import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.render.ServerRow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerSelectionList.OnlineServerEntry.class)
public abstract class ServerBrowserMixin {
    @Shadow @Final private FaviconTexture icon;
    @Shadow private byte[] lastIconBytes;

    @Shadow
    protected abstract void extractIcon(GuiGraphicsExtractor graphics, int x, int y, Identifier texture);

    @Shadow
    protected abstract boolean uploadServerIcon(byte[] bytes);

    @Inject(
        method = "extractContent",
        at = @At(
            value = "INVOKE",
            ordinal = 0,
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"
        ),
        cancellable = true
    )
    private void temple$row(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hasFocus, float a, CallbackInfo cancellable
    ) {
        if (!MenuModule.glassWidgets()) return;
        ServerSelectionList.OnlineServerEntry self = (ServerSelectionList.OnlineServerEntry) (Object) this;
        EntryGeometryAccessor g = (EntryGeometryAccessor) self;
        int x = g.temple$x(), y = g.temple$y(), w = g.temple$width(), h = g.temple$height();
        if (w < 60 || h < 20) return;
        byte[] iconBytes = self.getServerData().getIconBytes();
        if (!Arrays.equals(iconBytes, this.lastIconBytes)) {
            if (this.uploadServerIcon(iconBytes)) this.lastIconBytes = iconBytes;
            else self.getServerData().setIconBytes(null);
        }
        ServerRow.draw(graphics, self.getServerData(), x, y, w, h, hasFocus, false);
        this.extractIcon(graphics, x + 6, y + (h - 32) / 2, this.icon.textureLocation());
        cancellable.cancel();
    }
}
