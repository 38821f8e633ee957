/*
 * Prepends the mod's namespace to every key. text returns a Component translated when it is
 * displayed, and string translates right away into the client's current language.
 */
package ru.soldatra.simpleworldsync;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class Texts {
    private static final String PREFIX = "simpleworldsync.";

    private Texts() {
    }

    public static Component text(String key, Object... arguments) {
        return Component.translatable(PREFIX + key, arguments);
    }

    public static String string(String key, Object... arguments) {
        return I18n.get(PREFIX + key, arguments);
    }
}
