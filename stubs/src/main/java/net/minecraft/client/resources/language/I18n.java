// Stand-in for Minecraft's I18n: looks keys up in the loaded en_us language files.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class I18n {
    private static final Map<String, String> TEXTS = new HashMap<>();

    private I18n() {
    }

    /** Called by the stand-in host with the entries of each language file it loads. */
    public static void addAll(Map<String, String> entries) {
        TEXTS.putAll(entries);
    }

    /** A missing key gives the key itself, as in the game. */
    public static String get(String key, Object... arguments) {
        String pattern = TEXTS.getOrDefault(key, key);
        try {
            return String.format(pattern, arguments);
        } catch (IllegalFormatException exception) {
            return "Format error: " + pattern;
        }
    }
}
