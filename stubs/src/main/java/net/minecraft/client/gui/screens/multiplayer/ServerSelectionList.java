// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui.screens.multiplayer;

import java.io.IOException;
import java.util.Arrays;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The server list's rows. */
public class ServerSelectionList {
    public static class OnlineServerEntry {
        private final ServerData serverData;
        private final FaviconTexture icon;
        private byte[] lastIconBytes;
        /** Where the list lays the row out; the stand-in lays out no list. */
        private int x, y, width, height;

        public OnlineServerEntry(ServerData serverData) {
            this.serverData = serverData;
            this.icon = FaviconTexture.forServer(Minecraft.getInstance() == null ? null : Minecraft.getInstance().getTextureManager(), serverData.ip);
        }

        public ServerData getServerData() {
            return serverData;
        }

        /** The row: the server's name and message of the day beside its icon, uploaded afresh when its bytes change. */
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            graphics.text(font, serverData.name, x + 35, y + 1, 0xFFFFFFFF);
            graphics.text(font, serverData.motd, x + 35, y + 12, 0xFF808080, false);
            byte[] bytes = serverData.getIconBytes();
            if (!Arrays.equals(bytes, lastIconBytes)) {
                if (uploadServerIcon(bytes)) lastIconBytes = bytes;
                else serverData.setIconBytes(null);
            }
            extractIcon(graphics, x, y, icon.textureLocation());
        }

        protected void extractIcon(GuiGraphicsExtractor graphics, int x, int y, Identifier texture) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, 32, 32, 32, 32, 32, 32);
        }

        /** Puts the bytes on the icon, or clears it for none; false when they are no image. */
        protected boolean uploadServerIcon(byte[] bytes) {
            if (bytes == null) {
                icon.clear();
                return true;
            }
            try {
                icon.upload(NativeImage.read(bytes));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
