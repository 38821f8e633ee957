// Stand-in for Minecraft's KeyboardHandler: prints the text put on the clipboard.
package net.minecraft.client;

public final class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("clipboard: " + text);
    }
}
