// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.resources.language;

/** Translates keys. The stand-in loads no language files, so a key stands for itself. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key) {
        return key;
    }
}
