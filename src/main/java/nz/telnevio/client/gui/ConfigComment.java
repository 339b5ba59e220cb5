/*
 * Holds one comment on a shared config, read from JSON through ConfigEntry's helpers so missing or
 * null fields become empty text, zero or false.
 */
package nz.telnevio.client.gui;

import com.google.gson.JsonObject;

public record ConfigComment(long id, String author, String text, long created, boolean mine) {
    static ConfigComment fromJson(JsonObject json) {
        return new ConfigComment(
                ConfigEntry.number(json, "id"),
                ConfigEntry.string(json, "author"),
                ConfigEntry.string(json, "text"),
                ConfigEntry.number(json, "created"),
                ConfigEntry.flag(json, "mine")
        );
    }
}
