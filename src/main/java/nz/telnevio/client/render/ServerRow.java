package nz.telnevio.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.client.StreamerMode;

/**
 * One frosted row on the server list: name, MOTD, player fill and ping bars.
 */
public final class ServerRow {
    /** The player counter, bar and ping live in a right column with its own stops. */
    private static final int RIGHT_COLUMN = 108;
    /** Width reserved at the left of the row for the server icon. */
    private static final int ICON = 32;
    private static final String SMALL_CAPS = "";

    private ServerRow() {
    }

    public static void draw(GuiGraphicsExtractor extractor, ServerData data, int x, int y,
                            int width, int height, boolean hovered, boolean selected) {
        Minecraft minecraft = Minecraft.getInstance();
        int accent = 15317321;
        plate(extractor, x, y, width, height, hovered, selected, accent, 16769953);
        int textX = x + ICON + 14;
        int textWidth = Math.max(20, x + width - RIGHT_COLUMN - textX - 8);
        String name = data.name;
        if (minecraft.font.width(name) > textWidth) {
            name = minecraft.font.plainSubstrByWidth(name, textWidth - 6) + "";
        }
        extractor.text(minecraft.font, Component.literal(name), textX, y + 7,
            selected ? -7263 : -854792, false);
        // The MOTD is flattened to one line of printable text, falling back to the address.
        String line = tidy((data.motd != null && !data.motd.getString().isBlank()
            ? data.motd : Component.literal(StreamerMode.serverAddress(data.ip))).getString());
        if (line.isBlank()) {
            line = StreamerMode.serverAddress(data.ip);
        }
        if (minecraft.font.width(line) > textWidth) {
            line = minecraft.font.plainSubstrByWidth(line, textWidth - 6) + "";
        }
        extractor.text(minecraft.font, Component.literal(line), textX, y + 20, -7432280, false);

        int rightX = x + width - 10;
        ServerStatus.Players players = data.players;
        if (players != null) {
            String counts = players.online() + "" + players.max();
            extractor.text(minecraft.font, Component.literal(counts),
                rightX - minecraft.font.width(counts), y + 7, -2235412, false);
            float fill = players.max() <= 0 ? 0f : Math.min(1f, (float) players.online() / players.max());
            int barWidth = 62;
            int bar = rightX - barWidth;
            extractor.fill(bar, y + 18, bar + barWidth, y + 20, argb(0.3f, 0));
            extractor.fill(bar, y + 18, bar + Math.round(barWidth * fill), y + 20,
                argb(0.95f, fill > 0.92f ? 16739179 : accent));
        } else if (data.status != null && !data.status.getString().isBlank()) {
            String summary = data.status.getString();
            extractor.text(minecraft.font, Component.literal(summary),
                rightX - minecraft.font.width(summary), y + 7, -7432280, false);
        }

        // Ping strength bars, right down the side.
        long ping = data.ping;
        if (ping > 0) {
            int bars = ping < 80 ? 5 : ping < 150 ? 4 : ping < 250 ? 3 : ping < 400 ? 2 : 1;
            int pingColor = ping < 150 ? 6217850 : ping < 300 ? 15317321 : 16739179;
            int bx = rightX - 26;
            for (int i = 0; i < 5; i++) {
                int h = 3 + i * 2;
                int cx = bx + i * 5;
                extractor.fill(cx, y + height - 8 - h, cx + 3, y + height - 8,
                    argb(i < bars ? 0.95f : 0.16f, i < bars ? pingColor : 0xFFFFFF));
            }
            String pingText = ping + "";
            extractor.text(minecraft.font, Component.literal(pingText),
                bx - 7 - minecraft.font.width(pingText), y + height - 16, argb(0.85f, pingColor), false);
        }
    }

    /**
     * The frosted-glass plate every row draws: the shared renderer's glass, a wash
     * tinted by state, a lit edge, and a solid accent bar at the left of a selected
     * row. Without room for a layer it falls back to a flat gradient plate.
     */
    private static void plate(GuiGraphicsExtractor extractor, int x, int y, int width, int height,
                              boolean hovered, boolean selected, int fillColor, int edgeColor) {
        GlassRenderer glass = TempleNzClient.glass();
        float radius = Math.min(12f, height / 2f);
        if (glass == null || !glass.available() || !glass.hasRoom(1, 4)
            || !extractor.containsPointInScissor(x, y)
            || !extractor.containsPointInScissor(x + width - 1, y + height - 1)) {
            extractor.fillGradient(x, y, x + width, y + height,
                argb(selected ? 0.5f : 0.32f, 1380618),
                argb(selected ? 0.42f : 0.24f, 526091));
            extractor.fill(x, y, x + width, y + 1, argb(0.14f, edgeColor));
            return;
        }
        glass.placeLayer(extractor);
        glass.glass(x + 1, y + 1, width - 2, height - 2, radius, 1f);
        // The state wash, then the lit edge, then the accent bar.
        glass.rect(x + 1, y + 1, width - 2, height - 2, radius,
            argb(selected ? 0.2f : hovered ? 0.11f : 0.04f, fillColor), 0, 0, null);
        glass.rect(x + 1, y + 1, width - 2, height - 2, radius,
            argb(selected ? 0.7f : hovered ? 0.35f : 0.14f, edgeColor), 1f, 0, null);
        if (selected) {
            glass.rect(x + 4, y + height * 0.3f, 2.5f, height * 0.4f, 1.25f,
                argb(0.95f, fillColor), 0, 0, null);
        }
    }

    /**
     * A short line for legible MOTDs: formatting codes are dropped, runs of
     * whitespace collapse to one space, characters found in {@link #SMALL_CAPS}
     * map to capital letters, full-width letters map to plain ones, and control
     * characters, box drawing through dingbats, and the private use area are
     * removed.
     */
    private static String tidy(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean pendingSpace = false;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c == '\u00A7') {
                index++;
                continue;
            }
            if (c == '\n' || c == '\r' || c == '\t' || c == ' ') {
                pendingSpace = true;
                continue;
            }
            int small = SMALL_CAPS.indexOf(c);
            if (small >= 0) {
                c = (char) ('A' + small);
            } else if (c >= '\uFF21' && c <= '\uFF5A') {
                c -= 0xFEE0;
            } else if (c < ' ' || c >= 0x2500 && c <= 0x27BF || c >= 0xE000 && c <= 0xF8FF) {
                continue;
            }
            if (pendingSpace && builder.length() > 0) {
                builder.append(' ');
            }
            pendingSpace = false;
            builder.append(c);
        }
        return builder.toString().trim();
    }

    private static int argb(float alpha, int rgb) {
        return Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24 | rgb;
    }
}
