// Stand-in for Minecraft's Component: a literal text, or a translation resolved on each read.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component empty() {
        return literal("");
    }

    static Component translatable(String key, Object... arguments) {
        // The key is looked up on each read, while the game caches it per language.
        return () -> {
            Object[] resolved = arguments.clone();
            for (int i = 0; i < resolved.length; i++) {
                if (resolved[i] instanceof Component component) {
                    resolved[i] = component.getString();
                }
            }
            return I18n.get(key, resolved);
        };
    }
}
