// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String text) {
        String next = text == null ? "" : text;
        value = next.length() > maxLength ? next.substring(0, maxLength) : next;
    }

    public String getValue() {
        return value;
    }

    /**
     * Does nothing here, where the game's text field moves its cursor to the click.
     */
    @Override
    public void onClick() {
    }
}
