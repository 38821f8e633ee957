// Stand-in for Minecraft's Util: the platform's "open in browser" prints the address instead.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openUri(URI uri) {
            System.out.println("opened in browser: " + uri);
        }
    }
}
